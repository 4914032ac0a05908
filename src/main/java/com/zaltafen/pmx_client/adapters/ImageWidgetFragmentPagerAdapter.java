/*
 * Feeds a view pager with one ImageFragment per widget in the list given at construction. Each
 * fragment gets a bundle holding the widget's file path under "image_path". The list is kept by
 * reference and read again on every call, so page count and lookups follow whatever the list holds
 * at that moment.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.fragments.ImageFragment;
import com.zaltafen.pmx_client.models.edition.Widget;

import java.util.List;

public class ImageWidgetFragmentPagerAdapter extends FixedFragmentStatePagerAdapter {

    private static final String LOG_TAG = ImageWidgetFragmentPagerAdapter.class.getSimpleName();
    private Context mContext;
    private List<Widget> mImageWidgets;

    public ImageWidgetFragmentPagerAdapter(FragmentManager fm, Context context, List<Widget> imageWidgets) {
        super(fm);
        mContext = context;
        mImageWidgets = imageWidgets;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the widget list directly, so a position at or beyond the list size
        // throws.
        Bundle args = createImageBundle(mImageWidgets.get(position));
        return ImageFragment.instantiate(mContext, ImageFragment.class.getName(), args);
    }

    private Bundle createImageBundle(Widget widget) {
        Bundle args = null;
        try {
            args = new Bundle();
            args.putString("image_path", widget.getFilePath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: createImageBundle ::" + e, e);
            args = null;
        }
        return args;
    }

    @Override
    public int getCount() {
        return mImageWidgets.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }
}
