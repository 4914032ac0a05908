/*
 * A video MediaController that overlays a fullscreen icon in its top-right corner. The icon is
 * created and styled once in the constructor. It is added to the layout only in setAnchorView.
 * Callers attach their fullscreen behaviour through setOnFullScreenClickListener.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.IconView;

public class PMXMediaController extends MediaController {
    private Context mContext;
    private IconView mFullScreenIcon;

    public PMXMediaController(Context context) {
        super(context);
        mContext = context;
        initFullScreenIcon();
    }

    private void initFullScreenIcon() {
        // Ten density-independent pixels converted to pixels and truncated, e.g. a density of 2.0
        // gives 20px of padding on every side.
        final int padding_fullscreen_icon = (int) (PMXApplication.getDisplayMetrics().density * 10);
        mFullScreenIcon = new IconView(mContext);
        mFullScreenIcon.setIcon(R.string.icon_fullscreen_on);
        mFullScreenIcon.setTextColor(Color.WHITE);
        mFullScreenIcon.setTextSize(28);
        mFullScreenIcon.setPadding(padding_fullscreen_icon, padding_fullscreen_icon,
                padding_fullscreen_icon, padding_fullscreen_icon);
        mFullScreenIcon.setBackgroundResource(R.drawable.icon_selector);
    }

    @Override
    public void setAnchorView(View view) {
        // The superclass builds its own controls here first. Adding the icon afterwards makes it
        // the later child of this FrameLayout, so it is drawn over the controls.
        super.setAnchorView(view);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(mFullScreenIcon, params);
    }

    public void setOnFullScreenClickListener(OnClickListener onClickListener) {
        // The icon exists from construction onward, so this can be called before or after
        // setAnchorView.
        mFullScreenIcon.setOnClickListener(onClickListener);
    }
}
