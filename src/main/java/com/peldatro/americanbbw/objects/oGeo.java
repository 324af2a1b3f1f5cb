/*
 * Mutable pair of a state and a county name.
 */
package com.peldatro.americanbbw.objects;

public class oGeo {
    public String State;
    public String County;

    public oGeo(String st, String ct) {
        State = st;
        County = ct;
    }
}
