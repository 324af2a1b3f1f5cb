/*
 * Mutable pair of strings, both set by the constructor.
 */
package com.peldatro.americanbbw.objects;

public class oDoubleStrs {

    public String _1stStr;
    public String _2ndStr;

    public oDoubleStrs(String str1, String str2) {
        _1stStr = str1;
        _2ndStr = str2;
    }
}
