/*
 * Pins the parsing rules of the reader's TLV and AFL classes with hand-built byte strings. The
 * tests cover nested objects, multi-byte tags and long lengths, lookups through TlvCache and
 * TlvUtils, and re-encoding of a data object list. They also cover rejection of cut-off input and
 * SFI extraction from AFL entries.
 */
package com.brivofen.nfc.emv.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.risetek.common.exception.TlvParseException;
import com.risetek.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The BER-TLV and AFL rules the reader rests on. */
public class TlvTest {

	private static TlvParser parser(String hex) {
		return new TlvParser(new ByteArrayInputStream(ByteUtils.hexToBytes(hex)));
	}

	@Test
	public void parsesConstructedObjectsMultiByteTagsLongLengthsAndPadding() throws Exception {
		// 70 { 9F38 03 (010203), 5A 81 02 (1234) } 00 00 (padding) 84 01 (FF)
		Vector nodes = parser("700B" + "9F3803010203" + "5A81021234" + "0000" + "8401FF").parseAll();
		assertEquals(2, nodes.size());
		TlvNode record = (TlvNode) nodes.elementAt(0);
		assertEquals("70", record.getTag());
		// The length 11 is the two children together: 6 bytes for 9F38 and 5 for 5A with its
		// two-byte length form.
		assertEquals(11, record.getLength());

		TlvCache.storeTree(record);
		// The lowercase key still finds 9F38, so cache lookups ignore the tag's case; 84 reads
		// null because only the 70 tree was stored.
		assertArrayEquals(new byte[] {1, 2, 3}, TlvCache.load("9f38"));
		assertArrayEquals(new byte[] {0x12, 0x34}, TlvCache.load("5A"));
		assertNull(TlvCache.load("84"));

		assertTrue(TlvUtils.containsTag(record, new ArrayList(Arrays.asList("57", "5A"))));
		assertFalse(TlvUtils.containsTag(record, new ArrayList(Arrays.asList("57"))));
		assertEquals("84", ((TlvNode) nodes.elementAt(1)).getTag());
		// a primitive tag's value is not read as objects: 5A holds bytes that would look like a tag
		assertFalse(TlvUtils.containsTag(parser("5A025A00").parseNode(), new ArrayList(Arrays.asList("5A00"))));
	}

	@Test
	public void readsADataObjectListAndWritesItsEntriesBack() throws Exception {
		// PDOL: 9F66 04, 9F02 06, 5F2A 02, 95 05
		Vector dol = parser("9F66049F02065F2A029505").parseRecords();
		StringBuilder again = new StringBuilder();
		for (int i = 0; i < dol.size(); i++) {
			TlvNode n = (TlvNode) dol.elementAt(i);
			again.append(ByteUtils.bytesToHex(TlvEncoder.encode(n.getTag(), n.getLength())));
		}
		assertEquals(4, dol.size());
		assertEquals("9F66049F02065F2A029505", again.toString());
		// 200 is over 127, so the length takes the long form: 81, then one byte, C8.
		assertEquals("DF0181C8", ByteUtils.bytesToHex(TlvEncoder.encode("DF01", 200)));
	}

	@Test
	public void dataThatEndsInsideAnObjectIsAParseError() {
		// Each case either ends before a declared tag, length or value is complete, or uses a
		// length form the parser refuses.
		for (String bad : new String[] {"5A0512345678", "9F", "70", "7004" + "5A05", "5A80", "5A8401020304"}) {
			try {
				parser(bad).parseAll();
				fail(bad);
			} catch (TlvParseException expected) {
			}
		}
		try {
			// Padding alone holds no node, so parseNode fails on the same zeros that parseAll
			// skipped above.
			parser("0000").parseNode();
			fail();
		} catch (TlvParseException expected) {
		}
	}

	@Test
	public void aflEntriesTakeTheSfiFromTheTopFiveBits() throws Exception {
		ArrayList entries = new AflParser(ByteUtils.hexToBytes("08010100" + "F8020401")).parse();
		assertEquals(2, entries.size());
		AflEntry first = (AflEntry) entries.get(0), second = (AflEntry) entries.get(1);
		// Shifting 0x08 right by three gives SFI 1, and shifting 0xF8 gives 31, the largest
		// five-bit value.
		assertEquals(1, first.getSfi());
		assertEquals(1, first.getFirstRecord());
		assertEquals(1, first.getLastRecord());
		assertEquals(31, second.getSfi());
		assertEquals(2, second.getFirstRecord());
		assertEquals(4, second.getLastRecord());
		try {
			// Three bytes are not a whole four-byte entry, so the list is rejected.
			new AflParser(ByteUtils.hexToBytes("080101")).parse();
			fail();
		} catch (TlvParseException expected) {
		}
	}
}
