/*
 * Holds shared constants: a dialog id and a verification response token.
 */
package com.zaldatia.utils;

public class DialogUtils {

	public final static int	DIALOG_CONNECTING	= 1;
	public static final String RESPONSE_TOKEN_VERIFIED="VERIFIED";
	private static final int PROGRESS_DIALOG_HARDWARE_CHECK=100001;
}
