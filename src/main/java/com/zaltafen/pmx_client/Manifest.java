/*
 * Holds two permission-name string constants in a nested permission class.
 */
package com.zaltafen.pmx_client;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.pressmatrix.satvision.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
	}
}
