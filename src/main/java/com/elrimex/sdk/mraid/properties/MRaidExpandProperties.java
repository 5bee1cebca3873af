/*
 * Plain mutable holder of expand settings: integer size plus custom-close and modal flags, all
 * starting at zero or false.
 */
package com.elrimex.sdk.mraid.properties;

public class MRaidExpandProperties {
	public int width = 0;
	public int height = 0;
	public boolean useCustomClose = false;
	public boolean isModal = false;
}
