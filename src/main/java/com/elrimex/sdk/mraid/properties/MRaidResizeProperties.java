/*
 * Plain mutable holder of resize settings: size, offsets, the close-button position and whether
 * the view may extend offscreen.
 */
package com.elrimex.sdk.mraid.properties;

public class MRaidResizeProperties {
	public int width = 0;
	public int height = 0;
	public String customClosePosition = "top_right";
	public int offsetX = 0;
	public int offsetY = 0;
	public boolean allowOffscreen = true;
}
