package com.peldatro.americanbbw.interfaces;

/**
 * List row showing a user's profile icon, which is loaded only when asked.
 */
public interface UserSession {

    public boolean isIconLoaded();
    public void loadIcon();
    public String getUsername();

}
