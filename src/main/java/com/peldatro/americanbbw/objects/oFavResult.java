/*
 * Pairs a list of names with a JSONArray of info records; the constructor stores both references
 * as given.
 */
package com.peldatro.americanbbw.objects;

import java.util.List;

import org.json.JSONArray;

public class oFavResult {
   public oFavResult(List<String> names, JSONArray infos){
    _names = names;
    _infos = infos;
   }

    public List<String> _names;
    public JSONArray _infos;
}
