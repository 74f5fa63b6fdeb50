package com.brivofen.nfc.emv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Build;

import java.io.IOException;

public class NfcIsoDepSession {
	private static NfcIsoDepSession instance;
	public static NfcIsoDepSession getInstance() {
		if (instance == null) {
			instance = new NfcIsoDepSession();
		}
		return instance;
	}
	
	private NfcAdapter nfcAdapter;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	private PendingIntent pendingIntent;
	
	private IsoDep isoDep;
	private Tag tag;
	
	private boolean failed = false;
	
	private NfcIsoDepSession() {
	}
	
	public void setup(Activity activity)
	{
		nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			filter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}
		intentFilters = new IntentFilter[] { filter };
		techLists = new String[][] { new String[] { NfcA.class.getName(), IsoDep.class.getName() } };
	}
	
	public void reset() {
	}
	
	public void connect(Tag tag) throws IOException {
		failed = false;

		this.tag = tag;
		isoDep = IsoDep.get(tag);
		if (null == isoDep) {
			throw new IOException("");
		}
		
		// Connect to the card
		if (!isoDep.isConnected()) {
			try {
				isoDep.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public byte[] transceive(byte[] cmd) throws IOException {
		if (isoDep == null || !isoDep.isConnected()) {
			throw new IOException("未检测到银行卡！");
		}
		try {
			byte[] resp = isoDep.transceive(cmd);
			return resp;
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
			throw e;
		}
	}
	
	public void enableForegroundDispatch(Activity activity) {
		if (nfcAdapter != null) {
			// the NFC service fills the tag into this intent, so it must be mutable (a flag required from API 31)
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
			pendingIntent = PendingIntent.getActivity(activity, 0,  new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
			nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
		}
	}
	
	public void disconnect() {
		// Leaves the connection open
		IsoDep current = isoDep;
	}
	
	public void disableForegroundDispatch(Activity activity) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
	}
	
	public byte[] getLastResponse() {
		return null;
	}
	
	public boolean isAvailable() {
		if (failed) {
			return false;
		}
		
		if (isoDep != null) {
			if (isoDep.isConnected()) {
				return true;
			}
			
			isoDep = null;
		}
		
		return false;
	}
}
