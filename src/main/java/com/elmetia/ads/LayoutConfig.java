/*
 * Pairs a layout name with its slot height, as getAdLayout builds it from the matching entries of
 * adTypes and layoutHeights.
 */
package com.elmetia.ads;

/**
 * An ad layout (PromotionManager.adTypes): the height in dp of the slot that a unit of this layout
 * is loaded for.
 */
public class LayoutConfig {
	public final String name;
	public final int height;

	public LayoutConfig(String name, int height) {
		this.name = name;
		this.height = height;
	}
}
