/*
 * Mutable triple of strings, filled in order by the constructor.
 */
package com.peldatro.americanbbw.objects;

public class oTripleStrs {

    public oTripleStrs(String str1, String str2, String str3) {
        _1stStr = str1;
        _2ndStr = str2;
        _3rdStr = str3;
    }

    public String _1stStr;
    public String _2ndStr;
    public String _3rdStr;
}
