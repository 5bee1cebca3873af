/*
 * Plain mutable holder of orientation settings; by default orientation may change and
 * forceOrientation is "none".
 */
package com.elrimex.sdk.mraid.properties;

public class MRaidOrientationProperties {
	public boolean allowOrientationChange = true;
	public String forceOrientation = "none";
}
