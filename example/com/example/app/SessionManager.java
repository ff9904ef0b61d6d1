/*
 * Holds one user name shared by the login and logout methods: the creation callback and logout set
 * it to empty, and login stores the given name; registered with lazyLoad false under both
 * interfaces.
 */
package com.example.app;

import com.yy.android.sniper.annotation.sneak.DartsRegister;
import com.yy.android.sniper.api.darts.DartsTransfer;

/**
 * Created with the factory, under both of its interfaces.
 */
@DartsRegister(dependentArray = {Login.class, Logout.class}, lazyLoad = false)
public class SessionManager extends DartsTransfer implements Login, Logout {
    private String mUserName;

    @Override
    public void onDartsCreated() {
        mUserName = "";
    }

    @Override
    public void login(String userName) {
        mUserName = userName;
    }

    @Override
    public void logout() {
        mUserName = "";
    }
}
