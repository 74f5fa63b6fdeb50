/*
 * One parsed AFL entry held as unsigned ints: a short file identifier and an inclusive range of
 * record numbers. The constructor is package-private, so entries are made within this package.
 */
package com.brivofen.nfc.emv.tlv;

/** One entry of an Application File Locator: the records first..last of a short file. */
public class AflEntry {
	private final int sfi;
	private final int firstRecord;
	private final int lastRecord;

	AflEntry(int sfi, int firstRecord, int lastRecord) {
		this.sfi = sfi;
		this.firstRecord = firstRecord;
		this.lastRecord = lastRecord;
	}

	public int getSfi() {
		return sfi;
	}

	public int getFirstRecord() {
		return firstRecord;
	}

	public int getLastRecord() {
		return lastRecord;
	}
}
