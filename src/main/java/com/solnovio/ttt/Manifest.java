package com.solnovio.ttt;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission name for the Getui push SDK. It ends with this app's package name.
		 */
		public static final String ttt="getui.permission.GetuiService.com.solnovio.ttt";
	}
}
