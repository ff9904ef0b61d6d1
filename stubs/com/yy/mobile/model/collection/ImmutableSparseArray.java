// Stand-in for the store runtime library, which can't be had here: only what generated code calls.
package com.yy.mobile.model.collection;

import android.util.SparseArray;

/**
 * A copy of a SparseArray.
 */
public class ImmutableSparseArray<E> extends SparseArray<E> {

    public ImmutableSparseArray(SparseArray<? extends E> array) {
        super(array.size());
        for (int i = 0; i < array.size(); i++) {
            super.put(array.keyAt(i), array.valueAt(i));
        }
    }
}
