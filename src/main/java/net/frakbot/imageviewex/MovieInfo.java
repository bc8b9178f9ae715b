/*
 * Wraps the raw byte data of a movie image.
 */
package net.frakbot.imageviewex;

public class MovieInfo {
    byte[] mData;

    public MovieInfo(byte[] data) {
        assert data != null;
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
