// Stand-in for the Darts runtime library, which can't be had here: only what generated code calls.
package com.yy.android.sniper.api.darts;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An eagerly created implementation that is told once that it was created.
 */
public abstract class DartsTransfer {
    public final AtomicBoolean state = new AtomicBoolean(false);

    public abstract void onDartsCreated();
}
