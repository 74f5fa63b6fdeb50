/*
 * Image collects a card's hex content through chained calls, present makes it the static current
 * card and returns a mock ISO-DEP tag, and transceive answers each APDU from that image while
 * logging it in received. The image and the log are static, so only one card is in the field at a
 * time and each present starts a fresh log. The selected application is kept per shadow instance,
 * so GET PROCESSING OPTIONS only succeeds after a SELECT on the same IsoDep.
 */
package host;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.risetek.common.util.ByteUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for a contactless bank card (a device). It answers, through the IsoDep that Robolectric
 * hands the code (use with @Config(shadows = EmvCard.class)), the APDUs of a reader from a card
 * image: SELECT by DF name gives the FCI of the first application whose name starts with the given
 * bytes (ISO 7816-4 right-truncated names), GET PROCESSING OPTIONS the image's answer for the
 * selected application, READ RECORD the image's record of that SFI; 6A82 / 6985 / 6A83 / 6D00 when
 * there is no such file, no selected application, no such record or no such command.
 */
@Implements(IsoDep.class)
public class EmvCard extends ShadowIsoDep {

	/** What the card holds, as hex. */
	public static class Image {
		/**
		 * Insertion order is kept, so when a truncated SELECT name matches several applications,
		 * the one added first wins.
		 */
		final Map<String, String> fci = new LinkedHashMap<>();
		String gpo;
		/**
		 * Keyed "sfi/number"; for example "1/2" is record 2 of SFI 1, the same key that transceive
		 * builds from P2 and P1.
		 */
		final Map<String, String> records = new HashMap<>();

		public Image application(String nameHex, String fciHex) {
			fci.put(nameHex.toUpperCase(), fciHex);
			return this;
		}

		public Image processingOptions(String hex) {
			gpo = hex;
			return this;
		}

		public Image record(int sfi, int number, String hex) {
			records.put(sfi + "/" + number, hex);
			return this;
		}
	}

	private static Image presented;
	/** The APDUs the card received, as hex, in order. */
	public static final List<String> received = new CopyOnWriteArrayList<>();

	/** Brings the card into the field: the tag the phone's NFC service would find (ISO-DEP). */
	public static Tag present(Image image) {
		presented = image;
		received.clear();
		return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
				ClassParameter.from(int[].class, new int[] {3 /* TagTechnology.ISO_DEP */}),
				ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
				ClassParameter.from(long.class, 0L));
	}

	private String selected;

	@Implementation
	@Override
	protected byte[] transceive(byte[] apdu) {
		received.add(ByteUtils.bytesToHex(apdu));
		System.out.println("card: " + ByteUtils.bytesToHex(apdu));
		// Anything shorter than the four header bytes (CLA INS P1 P2) is answered 6700.
		if (apdu.length < 4) return status(0x6700);
		// Only an APDU longer than five bytes has a body: a 13-byte SELECT with Lc 07 carries data
		// in bytes 5 to 11 plus a trailing Le, while a 5-byte READ RECORD is header plus Le and
		// gives empty data.
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		// A body shorter than Lc announces is answered 6700 before any command is looked at.
		if (apdu.length > 5 && apdu.length < 5 + lc) return status(0x6700);
		String data = ByteUtils.bytesToHex(Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : 4, apdu.length > 5 ? 5 + lc : 4));
		switch (apdu[1] & 0xFF) {
			case 0xA4: // SELECT
				// Only P1 = 04, selection by DF name, is handled; other selection modes get 6A86.
				if (apdu[2] != 0x04) return status(0x6A86);
				for (String name : presented.fci.keySet()) {
					// A prefix match, so an empty data field selects the first application in the
					// image.
					if (name.startsWith(data)) {
						selected = name;
						return answer(presented.fci.get(name));
					}
				}
				return status(0x6A82);
			case 0xA8: // GET PROCESSING OPTIONS
				// The GPO command data is not looked at; the answer depends only on a prior
				// successful SELECT and on the image having an answer.
				return selected == null || presented.gpo == null ? status(0x6985) : answer(presented.gpo);
			case 0xB2: // READ RECORD
				// The low three bits of P2 must be 100, meaning P1 is a record number in the SFI
				// held in the top five bits; for example P2 = 0x0C is SFI 1, so P1 = 02 looks up
				// "1/2".
				if ((apdu[3] & 0x07) != 0x04) return status(0x6A86);
				String record = presented.records.get(((apdu[3] & 0xFF) >> 3) + "/" + (apdu[2] & 0xFF));
				return record == null ? status(0x6A83) : answer(record);
			default:
				return status(0x6D00);
		}
	}

	private static byte[] answer(String hex) {
		// Every data answer is followed by status 9000.
		return ByteUtils.hexToBytes(hex + "9000");
	}

	private static byte[] status(int sw) {
		// The status word is sent as two bytes, high byte first; for example 0x6A82 becomes 6A 82.
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}
}
