// Stand-in for Firebase's InstanceIdResult: holds the install's token made by the FirebaseInstanceId stand-in.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
