/*
 * Wraps a caller-supplied Bundle so values can be put in a chain: each put writes straight into
 * that Bundle and returns the builder, and getBundle returns the same Bundle object.
 */
package com.peldatro.americanbbw.util;

import android.os.Bundle;

public class BundleBuilder {

    private final Bundle bundle;

    public BundleBuilder(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putBoolean(String key, boolean value){
        bundle.putBoolean(key,value);
        return this;
    }
}
