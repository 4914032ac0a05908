/*
 * Base fragment that inflates a layout given by resource id, finds a GridView in it by a second
 * id, and registers itself as that grid's click and long-click listener. Subclasses pass both ids
 * to the constructor and can override initViews to set up more views.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

public abstract class BaseGridFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private int mLayoutResId;
    private int mGridViewResId;
    protected GridView mGridView;

    public BaseGridFragment(int layoutResId, int gridViewResId) {
        this.mLayoutResId = layoutResId;
        this.mGridViewResId = gridViewResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(mLayoutResId, container, false);
        // Grid setup runs only when inflation returned a view.
        if (root != null) {
            initViews(root);
        }
        return root;
    }

    protected void initViews(View root) {
        initGridView(root);
    }

    protected void initGridView(View root) {
        mGridView = (GridView) root.findViewById(mGridViewResId);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
    }
}
