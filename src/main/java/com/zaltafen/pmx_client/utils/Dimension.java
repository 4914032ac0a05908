package com.zaltafen.pmx_client.utils;

/**
 * Size of an area in pixels, with its position when it has one.
 */
public class Dimension {

    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public Dimension(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }
}
