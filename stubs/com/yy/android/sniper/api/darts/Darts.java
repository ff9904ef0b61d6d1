// Stand-in for the Darts runtime library, which can't be had here: only what generated code calls.
package com.yy.android.sniper.api.darts;

/**
 * One registered implementation in a DartsFactory's map.
 */
public class Darts {

    private final InnerClass mInnerClass;

    /**
     * The generated factory's holder class already creates the instance once, on first use, so
     * lazyLoad needs nothing more here.
     */
    public Darts(boolean lazyLoad, InnerClass innerClass) {
        mInnerClass = innerClass;
    }

    public Object getDartsInstance() {
        return mInnerClass.getImplInstance();
    }

    public interface InnerClass {
        Object getImplInstance();
    }
}
