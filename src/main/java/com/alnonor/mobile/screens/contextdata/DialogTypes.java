/*
 * Integer codes for context-data dialog types; the six constants have distinct values from 1 to 6.
 */
package com.alnonor.mobile.screens.contextdata;

public class DialogTypes {
	public static final int INPUT_COMMENTS = 1;
	public static final int SELECT_PHOTOSET = 2;
	public static final int SELECT_CATEGORY = 3;
	public static final int SELECT_SUB_CATEGORY = 4;
	public static final int SELECT_TAGS = 5;
	public static final int PHOTO_DATA = 6;
}
