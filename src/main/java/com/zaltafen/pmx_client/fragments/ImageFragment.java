/*
 * Displays one decrypted image in a zoomable PhotoView, taking its file path from the fragment
 * arguments. The static factory puts the path both into the arguments and into a field, and
 * onCreateView falls back to the arguments when the field is empty. With a path, the view is
 * handed to BitmapLoader for animated loading. Without one, the user sees an error toast and the
 * host activity is finished.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows a single decrypted image in a zoomable view.
 */
public class ImageFragment extends BaseFragment {

    //--------------------------- Constants ----------------------------------------------------------------------------

    public static final String BUNDLE_KEY_IMAGE_PATH = "image_path";

    //--------------------------- Member -------------------------------------------------------------------------------

    private String mImagePath;

    //--------------------------- Init ---------------------------------------------------------------------------------

    public static ImageFragment instantiate(Context context, String fname, Bundle args) {
        ImageFragment fragment = (ImageFragment) instantiate(context, fname);
        // A retained instance is kept across activity recreation, so mImagePath keeps its value
        // without being read again.
        fragment.setRetainInstance(true);

        if (args != null) {
            fragment.setArguments(args);
            // With null args the field stays null, and creating the view then takes the error
            // path.
            fragment.mImagePath = args.getString(BUNDLE_KEY_IMAGE_PATH);
        }

        return fragment;
    }

    //--------------------------- View life cycle ----------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Covers a fragment that the framework rebuilt without calling instantiate, where the
        // field starts null but the arguments are restored.
        if (mImagePath == null && getArguments() != null) {
            mImagePath = getArguments().getString(BUNDLE_KEY_IMAGE_PATH);
        }
        View view = inflater.inflate(R.layout.image_fragment, container, false);
        handleInitImageView(view);
        return view;
    }

    //--------------------------- View handling ------------------------------------------------------------------------

    private void handleInitImageView(View view) {
        if (mImagePath == null) {
            handleError();
        } else {
            initImageView(view);
        }
    }

    private void handleError() {
        // getActivity returns null when the fragment is detached, so the toast and the finish call
        // run only while it is attached.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            toastShort(R.string.toast_error_image_widget);
            activity.finish();
        }
    }

    private void initImageView(View view) {
        PhotoView imageView = (PhotoView) view.findViewById(R.id.image_fragment_image_view);
        BitmapLoader.loadDecryptedBitmapWithAnimation(mImagePath, imageView, null);
    }

}
