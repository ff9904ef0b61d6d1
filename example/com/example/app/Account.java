/*
 * Declares a single method that returns a user name as a string.
 */
package com.example.app;

public interface Account {
    String userName();
}
