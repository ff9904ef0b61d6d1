// Stand-in for the store runtime library, which can't be had here: only what generated code calls.
package com.yy.mobile.model.collection;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A read-only copy of a set.
 */
public class ImmutableSet<E> extends AbstractSet<E> {
    private final Set<E> mSet;

    public ImmutableSet(Set<? extends E> set) {
        mSet = Collections.unmodifiableSet(new LinkedHashSet<E>(set));
    }

    @Override
    public Iterator<E> iterator() {
        return mSet.iterator();
    }

    @Override
    public int size() {
        return mSet.size();
    }
}
