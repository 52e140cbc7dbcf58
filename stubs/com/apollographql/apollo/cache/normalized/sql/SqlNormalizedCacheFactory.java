/*
 * Stand-in for Apollo Android's apollo-normalized-cache-sqlite (not served for 2.x): the factory
 * the app names, handing on to the served in-memory normalized cache (LruNormalizedCache). The
 * database name is kept but nothing is written to disk.
 */
package com.apollographql.apollo.cache.normalized.sql;

import android.content.Context;

import com.apollographql.apollo.cache.normalized.NormalizedCache;
import com.apollographql.apollo.cache.normalized.NormalizedCacheFactory;
import com.apollographql.apollo.cache.normalized.RecordFieldJsonAdapter;
import com.apollographql.apollo.cache.normalized.lru.EvictionPolicy;
import com.apollographql.apollo.cache.normalized.lru.LruNormalizedCacheFactory;

public class SqlNormalizedCacheFactory extends NormalizedCacheFactory<NormalizedCache> {

    private final LruNormalizedCacheFactory delegate =
            new LruNormalizedCacheFactory(EvictionPolicy.NO_EVICTION);

    /**
     * Arguments ignored; the real factory opens this SQLite database.
     */
    public SqlNormalizedCacheFactory(final Context context, final String name) {
    }

    @Override
    public NormalizedCache create(final RecordFieldJsonAdapter recordFieldAdapter) {
        return delegate.create(recordFieldAdapter);
    }
}
