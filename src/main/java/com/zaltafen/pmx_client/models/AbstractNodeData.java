/*
 * Base for node records that expose a Long id, a parent id, a title and an ordering position.
 */
package com.zaltafen.pmx_client.models;

import com.zaltafen.pmx_client.interfaces.HasId;

public abstract class AbstractNodeData implements HasId<Long> {

	public abstract Long getParentId();

	public abstract String getTitle();

	public abstract int getPosition();

}
