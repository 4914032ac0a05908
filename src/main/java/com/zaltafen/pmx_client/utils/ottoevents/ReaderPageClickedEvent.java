/*
 * Carries the integer x and y position of a click.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class ReaderPageClickedEvent {

    public int mX;
    public int mY;

    public ReaderPageClickedEvent(int x, int y) {
        mX = x;
        mY = y;
    }
}
