package com.risetek.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The byte rules the reader rests on: status words, hex and the BCD time fields. */
public class ByteUtilsTest {

	@Test
	public void statusWordsAreUnsigned() {
		assertEquals(0x9000, ByteUtils.getShort(new byte[] {0x01, (byte) 0x90, 0x00}, 1));
		assertEquals(0x6A83, ByteUtils.getShort(new byte[] {0x6A, (byte) 0x83}, 0));
	}

	@Test
	public void hexIsUpperCaseBothWays() {
		assertEquals("00FF5A0F", ByteUtils.bytesToHex(new byte[] {0, (byte) 0xFF, 0x5A, 0x0F}));
		assertArrayEquals(new byte[] {0x12, (byte) 0xAB, (byte) 0xCD}, ByteUtils.hexToBytes("12abCD"));
	}

	@Test
	public void timeDateAndRandomNumberAreDigits() {
		assertTrue(ByteUtils.currentTime().matches("([01][0-9]|2[0-3])[0-5][0-9][0-5][0-9]"));
		assertTrue(ByteUtils.currentDate().matches("[0-9]{2}(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])"));
		assertTrue(ByteUtils.randomDigits(8).matches("[0-9]{8}"));
	}
}
