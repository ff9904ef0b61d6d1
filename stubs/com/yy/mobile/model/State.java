// Stand-in for the store runtime library, which can't be had here: only what generated code calls.
package com.yy.mobile.model;

public abstract class State {

    protected State(Builder<?> builder) {
    }

    public abstract static class Builder<T extends State> {
        public abstract T build();
    }
}
