/*
 * Sizes a VideoView to the video's aspect ratio. When the player is prepared, onPrepared passes
 * the video's dimensions to setVideoSize, which stores them and requests layout. onMeasure then
 * scales them to fit the parent, and uses standard VideoView measuring while either dimension is
 * zero.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView implements MediaPlayer.OnPreparedListener {

    private int mVideoHeight;
    private int mVideoWidth;

    public AspectRatioVideoView(Context context) {
        this(context, null);
        initVideoView();
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView();
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();
    }

    private void initVideoView() {
        setOnPreparedListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

            int width;
            int height;
            float heightRatio = (float) mVideoHeight / parentHeight;
            float widthRatio = (float) mVideoWidth / parentWidth;
            // The larger ratio marks the axis that overflows most, so dividing both dimensions by
            // it fits the video inside the parent. Example: a 1920x1080 video in a 1080x1920
            // parent gives heightRatio 0.5625 and widthRatio about 1.778, so the result is
            // 1080x608.
            if (heightRatio > widthRatio) {
                height = (int) Math.ceil((float) mVideoHeight / heightRatio);
                width = (int) Math.ceil((float) mVideoWidth / heightRatio);
            } else {
                height = (int) Math.ceil((float) mVideoHeight / widthRatio);
                width = (int) Math.ceil((float) mVideoWidth / widthRatio);
            }
            setMeasuredDimension(width, height);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Sets the surface buffer to the video's own pixel size, which the view then scales to its
        // measured size.
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        setVideoSize(videoWidth, videoHeight);
        // Routes the player's output to this view's surface.
        mp.setDisplay(getHolder());
    }
}
