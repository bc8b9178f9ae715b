/*
 * Keeps a size-bounded LRU cache of recycle listeners, keyed by any object. Each listener reports
 * its entry's size through getSize against a total budget of 10 * 1024 * 1024 in those units. When
 * an entry leaves the cache, its listener's remove is always called.
 */
package net.frakbot.imageviewex;

import android.support.v4.util.LruCache;

public class MemCacheManager {
    private MyCache mCache = new MyCache(10 * 1024 * 1024);

    public void add(Object key, OnRecycleListener listener) {
        mCache.put(key, listener);
    }

    public void remove(Object key) {
        mCache.remove(key);
    }

    private class MyCache extends LruCache<Object, OnRecycleListener> {

        public MyCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Object key, OnRecycleListener value) {
            return value.getSize(key);
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, OnRecycleListener oldValue, OnRecycleListener newValue) {
            if (oldValue != null && oldValue != newValue) {
                oldValue.remove(key);
                // onRecycle runs only on eviction or on replacement by a different listener; an
                // explicit remove calls only remove.
                if (evicted || newValue != null) {
                    oldValue.onRecycle(key);
                }
            }
        }
    }

    public interface OnRecycleListener {
        void onRecycle(Object key);

        void remove(Object key);

        int getSize(Object key);
    }
}
