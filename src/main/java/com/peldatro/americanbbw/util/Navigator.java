/*
 * Opens screens on the main activity's router. Each call pops the stack back to its root
 * controller and then pushes a profile or compose controller, with horizontal change handlers for
 * both push and pop, so the new screen sits directly above the root.
 */
package com.peldatro.americanbbw.util;

import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.controllers.ComposeController;
import com.peldatro.americanbbw.controllers.UserController;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.objects.oMsg;

public class Navigator {

    public static void openProfile(String username){

        // Asking for one's own username does nothing: no pop and no push. equals is called on
        // userToken, so the token must be non-null.
        if(!exApplication.userToken.equals(username)) {
            MainActivity.getRouter().popToRoot();
            MainActivity.getRouter().pushController(RouterTransaction.with(new UserController(username))
                .pushChangeHandler(new HorizontalChangeHandler())
                .popChangeHandler(new HorizontalChangeHandler())
            );
        }

    }

    public static void openMessage(String username, oMsg message, boolean isInbox) {

        MainActivity.getRouter().popToRoot();
        MainActivity.getRouter().pushController(RouterTransaction.with(new ComposeController(username, message, isInbox))
            .pushChangeHandler(new HorizontalChangeHandler())
            .popChangeHandler(new HorizontalChangeHandler())
        );

    }
}
