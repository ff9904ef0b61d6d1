/*
 * Declares a single logout operation with no parameters or result.
 */
package com.example.app;

public interface Logout {
    void logout();
}
