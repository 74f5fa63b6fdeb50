package com.brivofen.nfc.emv;

import com.risetek.common.exception.CardException;
import com.risetek.common.exception.CardStatusException;
import com.risetek.common.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ApduSender {
	private static ApduSender instance;
	private static NfcIsoDepSession session;

	public static ApduSender getInstance() {
		if (instance == null) {
			instance = new ApduSender();
		}
		session = NfcIsoDepSession.getInstance();
		return instance;
	}
	
	private boolean hasFault = false;
	private byte cla = 0;
	
	private String describeStatus(int status) {
		return "" + ByteUtils.bytesToHex(new byte[] {});
	}
	
	private byte[] getResponse(byte length) throws CardException, IOException {
		byte[] command = new byte[] {cla, -64, 0x00, 0x00, length}; // get response
		byte[] resp = session.transceive(command);
		if (resp.length < 2) {
			throw new CardException("");
		}
		
		int status = ByteUtils.getShort(resp, resp.length - 2);
		if (0x9000 != status) {
			throw new CardException("" + describeStatus(status));
		}
		
		byte[] ans = new byte[resp.length - 2];
		System.arraycopy(resp, 0, ans, 0, ans.length);
		return ans;
	}
	
	private byte[] transmit(byte[] cmd, boolean lockState) throws CardException, IOException {
		byte[] resp = session.transceive(cmd);
		if (2 == resp.length) {
			if (0x61 == resp[0]) { // ok; send "get response" command
				return getResponse(resp[1]);
			} else if (0x6c == resp[0]) { // fail; Wrong length.
				if (lockState) {
					int status = 0x63c0 | (resp[1] & 0x03);
					throw new CardStatusException("" + ByteUtils.bytesToHex(cmd).substring(0, 8) + "" + describeStatus(status));
					
				} else {
					// Resend the command with the Le the card asked for
					int offset = 5;
					if (4 == cmd.length || 5 == cmd.length) {
						offset = 4;
					} else {
						offset += cmd[4];
					}
					byte fixedCmd[] = new byte[offset + 1];
					System.arraycopy(cmd, 0, fixedCmd, 0, offset);
					fixedCmd[offset] = resp[1]; /* Le */
					
					return transmit(fixedCmd, lockState);
				}
			}
		}
		
		if (resp.length < 2) {
			throw new CardException("");
		}

		int status = ByteUtils.getShort(resp, resp.length - 2);
		if (0x9000 != status) {
			throw new CardStatusException("" + ByteUtils.bytesToHex(cmd).substring(0, 8) + "" + describeStatus(status));
		}
		
		byte[] ans = new byte[resp.length - 2];
		System.arraycopy(resp, 0, ans, 0, ans.length);
		return ans;
	}
	
	private byte[] sendCommandChecked(byte cla, byte ins, byte p1, byte p2,
			byte[] data, int ne, boolean lockState) throws CardException,
			IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cla | this.cla);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		if (null != data) {
			out.write(data.length);
			out.write(data);
		}
		if (ne >= 0) {
			out.write(ne);
		}
		
		byte[] commandBytes = out.toByteArray();
		
		return transmit(commandBytes, lockState);
	}
	
	public byte[] sendCommand(byte cla, byte ins, byte p1, byte p2,
			byte[] data, int ne) throws CardException, IOException {
		return sendCommandChecked(cla, ins, p1, p2, data, ne, false);
	}
	
	public byte[] generateAc(byte p1, byte[] data) throws CardException, IOException {
		byte[] commandBytes = sendCommand((byte) 0x80, (byte) 0xAE, p1, (byte) 0x00, data, 0);
		return commandBytes;
	}
	
	public byte[] readRecord(int sfi, int p2) throws CardException, IOException {
		byte[] commandBytes = sendCommand((byte) 0x00, (byte) 0xB2, (byte) p2,
				(byte) ((sfi << 3) + 4), null, 0);
		return commandBytes;
	}
	
	public byte[] selectFile(byte[] data) throws CardException, IOException {
		byte[] commandBytes = sendCommand((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
				data, 0);
		return commandBytes;
	}
	
	public byte[] resetAndGetAtr() {
		session.reset();
		return session.getLastResponse();
	}
	
	public byte[] getProcessingOptions(byte[] data) throws CardException, IOException {
		byte[] commandBytes = sendCommand((byte) 0x80, (byte) 0xA8, (byte) 0x00, (byte) 0x00,
				data, 0);
		return commandBytes;
	}
	
	public void resetState() {
		cla = 0x00;
		session.disconnect();
	}
	
	private ApduSender() {
	}
}
