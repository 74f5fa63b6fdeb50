/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.elmetia.ads;

public interface PromoteTag {}
