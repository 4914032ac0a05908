/*
 * Abstract list adapter for toolbar content: subclasses report their item class and title, and
 * either replace or append their items.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseToolbarAdapter<Item> extends BaseAdapter {
    public abstract Class<Item> getItemClass();
    public abstract String getTitle();
    public abstract void setItems(List<Item> items);
    public abstract void addItems(List<Item> items);
}
