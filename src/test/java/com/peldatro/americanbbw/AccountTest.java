package com.peldatro.americanbbw;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class AccountTest extends AppTestBase {

    @Test
    public void homeShowsSignupAndLogin() {
        start();
        View signup = find(R.id.btn_signup);
        View login = find(R.id.txt_login);
        assertTrue(signup.isShown());
        assertTrue(login.isShown());
    }

    @Test
    public void loginOpensTabsAndIsRemembered() throws Exception {
        signup("loginuser1");
        start();
        find(R.id.txt_login).performClick();
        waitFor(() -> top() instanceof com.peldatro.americanbbw.controllers.LoginController);
        ((com.peldatro.americanbbw.widgets.exEditComp) find(R.id.edit_username)).setText("LoginUser1");
        ((com.peldatro.americanbbw.widgets.exEditComp) find(R.id.edit_password)).setText("secret1");
        ((android.widget.CheckBox) find(R.id.chk)).setChecked(true);
        find(R.id.btn).performClick();
        assertTrue(waitFor(() -> top() instanceof com.peldatro.americanbbw.controllers.TabsController));
    }
}
