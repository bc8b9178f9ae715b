/*
 * Load contract for the list managers: fresh load, next page and forced reload.
 */
package com.fenlabex.ui;

public interface Manger {

    public abstract void loadNew();
    public abstract void loadMore();
    public abstract void forceLoadNew();
}
