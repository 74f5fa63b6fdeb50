/*
 * Declares one contract: an item that reports its String identifier through getId.
 */
package com.elmetia.config;

public interface IdentifiableItem
{
	String getId();
}
