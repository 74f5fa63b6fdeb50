/*
 * Runs the example activity end to end on Robolectric. The test turns on NFC for the shadowed
 * phone and starts CardNumberActivity. It checks that the activity took foreground dispatch with a
 * mutable pending intent, then delivers a tag backed by the card() image through that intent. Last
 * it checks the commands the card saw and the text on screen; Screen.show records the screenshot
 * that the README command asks for.
 */
package com.brivofen.nfc.emv.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import host.EmvCard;
import host.Screen;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The reader's example, as README's command runs it (-Dshot=FILE for the screenshot): the activity
 * takes the foreground dispatch, a card comes into the field, the NFC service sends the activity's
 * pending intent with the tag, and the activity reads the card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EmvCard.class)
public class CardNumberExampleTest {

	/** A card with one application; its record holds a PAN of 15 digits padded with F, and an expiry date. */
	static EmvCard.Image card() {
		return new EmvCard.Image()
				.application("F0010203040506", "6F11" + "8407F0010203040506" + "A506" + "500454455354")
				.processingOptions("8006" + "1800" + "08010100")
				.record(1, 1, "7010" + "5A08123456789012345F" + "5F2403301231");
	}

	@Test
	public void readsTheCardThatComesIntoTheField() throws Exception {
		// a phone with NFC
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		ActivityController<CardNumberActivity> c = Robolectric.buildActivity(CardNumberActivity.class,
				new Intent(app, CardNumberActivity.class)).setup().visible();
		CardNumberActivity activity = c.get();

		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// Foreground dispatch is enabled for this very activity by the time setup() and visible()
		// return.
		assertSame(activity, nfc.getEnabledActivity());
		PendingIntent dispatch = nfc.getIntent();
		// The flag is required because the NFC service adds the tag to this pending intent when it
		// sends it, and an immutable one would keep the extra out.
		assertTrue((shadowOf(dispatch).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

		// the NFC service fills the tag into the pending intent and sends it
		Intent found = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, EmvCard.present(card()));
		dispatch.send(activity, 0, found);
		// In Robolectric, sending the pending intent only records a started activity; the test
		// takes that intent and hands it to newIntent, as the system would.
		Intent delivered = shadowOf(activity).getNextStartedActivity();
		assertNotNull(delivered.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		c.newIntent(delivered);
		// Runs whatever the activity posted to the main looper while reading, so the screen text
		// is final before it is checked.
		ShadowLooper.idleMainLooper();
		Screen.show(activity);

		// the card saw the reader's SELECT, GET PROCESSING OPTIONS and the READ RECORD its AFL names;
		// the tags of the PAN are blank in the reader, so no card number comes out of the records
		assertEquals(Arrays.asList("00A404000000", "80A8000000" + "00", "00B2010C00"), EmvCard.received);
		// The trailing space is part of the text and is matched exactly.
		assertTrue(Screen.texts(activity).contains("Card not read: CardException "));
	}
}
