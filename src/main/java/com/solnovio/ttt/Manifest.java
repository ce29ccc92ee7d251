package com.solnovio.ttt;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission name for the Getui push SDK. It ends with this app's package name.
		 */
		public static final String ttt="getui.permission.GetuiService.com.solnovio.ttt";
		/**
		 * Held only by apps signed as this one; the account broadcasts are received only from them.
		 */
		public static final String ACCOUNT_BROADCAST="com.solnovio.ttt.permission.ACCOUNT_BROADCAST";
	}
}
