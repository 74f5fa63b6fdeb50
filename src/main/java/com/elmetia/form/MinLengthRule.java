/*
 * The upper bound is Integer.MAX_VALUE, so only the minimum can fail.
 */
package com.elmetia.form;

/** The text has at least min characters. */
public class MinLengthRule extends LengthRule {
	public MinLengthRule(int min) {
		super(min, Integer.MAX_VALUE);
	}
}
