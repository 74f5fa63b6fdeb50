/*
 * Shows the number of an EMV card held to the phone. onCreate sets up the shared NfcIsoDepSession
 * and reads the launch intent. onResume and onPause turn foreground dispatch on and off, so cards
 * found while the activity is in front arrive through onNewIntent. readCard connects the session
 * to the tag before EmvCardReader reads the number.
 */
package com.brivofen.nfc.emv.example;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.brivofen.nfc.emv.EmvCardReader;
import com.brivofen.nfc.emv.NfcIsoDepSession;
import com.zenrezo.game.R;

/**
 * Example of the NFC EMV reader: while in front it takes the cards the phone finds (foreground
 * dispatch), connects to the card and shows its number.
 */
public class CardNumberActivity extends Activity {
	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = new TextView(this);
		text.setText(R.string.nfc_hold_card);
		setContentView(text);
		NfcIsoDepSession.getInstance().setup(this);
		// The launch intent may already carry a tag; an intent without EXTRA_TAG leaves the hint
		// text in place.
		readCard(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		NfcIsoDepSession.getInstance().enableForegroundDispatch(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NfcIsoDepSession.getInstance().disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept so that getIntent returns the intent of the latest card and not the launch one.
		setIntent(intent);
		readCard(intent);
	}

	private void readCard(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return;
		}
		try {
			// The session is connected before the reader runs, because readCardNumber is handed no
			// tag.
			NfcIsoDepSession.getInstance().connect(tag);
			String number = EmvCardReader.getInstance().readCardNumber();
			text.setText(getString(R.string.nfc_card_number, number));
		} catch (Exception e) {
			// Any failure, whether in connecting or in reading, shows the exception's class and
			// message in place of a number.
			text.setText(getString(R.string.nfc_card_failed, e.getClass().getSimpleName() + " " + e.getMessage()));
		}
	}
}
