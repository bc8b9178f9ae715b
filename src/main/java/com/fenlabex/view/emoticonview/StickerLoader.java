/*
 * Contract for paged sticker loaders that report their results through a callback of type T.
 */
package com.fenlabex.view.emoticonview;

public interface StickerLoader<T> {
    public void loadInit();

    public void loadMore();

    public void loadForce();

    public void setFeedBack(T inter);

    public void loadStop();
}
