// Stand-in for the store runtime library, which can't be had here: only what generated code calls.
package com.yy.mobile.model.collection;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only copy of a map.
 */
public class ImmutableMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> mMap;

    public ImmutableMap(Map<? extends K, ? extends V> map) {
        mMap = Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return mMap.entrySet();
    }
}
