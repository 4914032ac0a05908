/*
 * View contract for setting a touch offset and reading or changing padding.
 */
package com.zaltafen.pmx_client.interfaces;

public interface InterceptableView {

	public void setTouchOffset(int offset);

	public int getPaddingLeft();
	public int getPaddingRight();
	public int getPaddingBottom();

	public void setPadding(int left, int top, int right, int bottom);
}
