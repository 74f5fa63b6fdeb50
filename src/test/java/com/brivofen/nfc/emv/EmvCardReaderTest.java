package com.brivofen.nfc.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.risetek.common.exception.CardException;
import com.risetek.common.exception.CardStatusException;

import host.EmvCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader's error paths, called as a host app calls it once the card's tag is connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmvCard.class)
public class EmvCardReaderTest {

	private static final String FCI = "6F0B" + "8407F0010203040506" + "A500";

	@Test
	public void aCardAnsweringAnErrorStatusRaisesCardStatusException() throws Exception {
		// the AFL names records 1 to 2 of SFI 1; the card holds record 1 only and answers 6A83 to the second;
		// the card answers GET PROCESSING OPTIONS in format 1 (tag 80), or in format 2 (AIP and AFL in tag 77)
		for (String gpo : new String[] {"8006" + "1800" + "08010200", "770A" + "82021800" + "940408010200"}) {
			NfcIsoDepSession.getInstance().connect(EmvCard.present(new EmvCard.Image()
					.application("F0010203040506", FCI)
					.processingOptions(gpo)
					.record(1, 1, "70035A0112")));
			try {
				EmvCardReader.getInstance().readCardNumber();
				fail();
			} catch (CardStatusException e) {
				assertEquals("00B2020C00", EmvCard.received.get(EmvCard.received.size() - 1));
			}
		}
	}

	@Test
	public void unreadableProcessingOptionsEndTheReadWithCardException() throws Exception {
		// a GET PROCESSING OPTIONS answer whose length runs past its end
		NfcIsoDepSession.getInstance().connect(EmvCard.present(new EmvCard.Image()
				.application("F0010203040506", FCI)
				.processingOptions("800A" + "1800" + "0801")));
		try {
			EmvCardReader.getInstance().readCardNumber();
			fail();
		} catch (CardException e) {
			assertFalse(e instanceof CardStatusException);
			assertEquals("80A800000000", EmvCard.received.get(EmvCard.received.size() - 1));
		}
	}
}
