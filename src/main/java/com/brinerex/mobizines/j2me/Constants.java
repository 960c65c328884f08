/*
 * Holds a fixed, shared table of two integer ids.
 */
package com.brinerex.mobizines.j2me;

public final class Constants
{
	public static final int[] ids = new int[]
	{ 200235, 200309 };
}
