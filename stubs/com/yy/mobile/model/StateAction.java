// Stand-in for the store runtime library, which can't be had here: only what generated code calls.
package com.yy.mobile.model;

public interface StateAction {
    String getActionTypeName();
}
