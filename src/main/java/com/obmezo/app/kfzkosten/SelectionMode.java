/*
 * Two int mode constants, 0 for create and 1 for open.
 */
package com.obmezo.app.kfzkosten;

public class SelectionMode {
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;
}
