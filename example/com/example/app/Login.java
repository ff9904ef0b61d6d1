/*
 * Declares a single login operation that takes a user name string.
 */
package com.example.app;

public interface Login {
    void login(String userName);
}
