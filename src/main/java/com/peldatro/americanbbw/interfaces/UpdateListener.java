/*
 * Single-method callback: onUpdate takes no arguments and returns nothing.
 */
package com.peldatro.americanbbw.interfaces;

public interface UpdateListener{
    void onUpdate();
}
