package com.zaltafen.pmx_client.interfaces;

/**
 * Interface to enable/disable selection of an object
 */

public interface Selectable {

	public boolean isSelected();

	public void setSelected(boolean isSelected);
}
