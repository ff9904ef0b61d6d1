/*
 * Implementation registered under Account with the default lazyLoad; its userName always returns
 * the fixed string guest.
 */
package com.example.app;

import com.yy.android.sniper.annotation.sneak.DartsRegister;

/**
 * Created on first use.
 */
@DartsRegister(dependent = Account.class)
public class AccountImpl implements Account {
    @Override
    public String userName() {
        return "guest";
    }
}
