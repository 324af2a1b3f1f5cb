package com.peldatro.americanbbw.interfaces;

/**
 * Login state of the current user, with a way to end it.
 */
public interface UserSession {

    public boolean isLoggedIn();
    public void logout();
    public String getUsername();

}
