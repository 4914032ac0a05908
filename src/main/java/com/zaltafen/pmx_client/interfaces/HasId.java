/*
 * Lets a type expose an identifier whose type the implementer chooses.
 */
package com.zaltafen.pmx_client.interfaces;

public interface HasId<IdType> {

	public IdType getId();
}
