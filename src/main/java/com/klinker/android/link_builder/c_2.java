/*
 * Holds one public constant array of two int values and no behaviour.
 */
package com.klinker.android.link_builder;

public final class c_2 {
	
	public static final int[] a = { 2130903224, 2130903226 };
}
