/*
 * Carries a float scale and float x and y translations, all stored unchanged in public fields.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class TransformPageEvent {

    public float mScale;
    public float mTranslationX;
    public float mTranslationY;

    public TransformPageEvent(float scale, float translationX, float translationY) {
        mScale = scale;
        mTranslationX = translationX;
        mTranslationY = translationY;
    }
}
