package com.brivofen.nfc.emv;

import android.text.TextUtils;

import com.risetek.common.exception.CardException;
import com.risetek.common.exception.TlvParseException;
import com.risetek.common.util.ByteUtils;
import com.brivofen.nfc.emv.tlv.AflEntry;
import com.brivofen.nfc.emv.tlv.AflParser;
import com.brivofen.nfc.emv.tlv.TlvCache;
import com.brivofen.nfc.emv.tlv.TlvEncoder;
import com.brivofen.nfc.emv.tlv.TlvNode;
import com.brivofen.nfc.emv.tlv.TlvParser;
import com.brivofen.nfc.emv.tlv.TlvUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EmvCardReader {
	private static EmvCardReader instance = new EmvCardReader();
	private static ApduSender apdu;
	private byte[] cachedSelect = null;
	private int retryCount = 0;
	private byte[] recordList = null;
	byte[] fileControlInfo;
	
	private final static byte[] ppseBytes = {
	};
	
	private final static byte[] pseBytes = {
	};
	
	private final static byte[] aidSelectBytes = {
	};
	
	private final static byte[] aidBytes1 = {
	};
	
	private final static byte[] aidBytes2 = {
	};
	
	private final static byte[] noRecordsBytes = {
	};
	
	private final static byte[] pdolTemplate = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 0~5
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 6~11
			0x01, 0x56, 0x00, 0x00, 0x00, 0x08, // 12~17
			0x00, 0x01, 0x56, 0x00, 0x00, 0x00, // 18~23
			0x60, // 24
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 25~33
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 34~41
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 42~49
			0x00, 0x00 // 50~51
	};
	
	private final static byte[] gpoBytes = {
	};
	
	private final static byte[] transactionTemplate = {
	};

	private final static byte[] readRecordBytes1 = {
	};
	
	private final static byte[] readRecordBytes2 = {
	};
	
	private final static byte[] readRecordBytes3 = {
	};
	
	private final static byte[] readRecordBytes4 = {
	};
	
	private final static byte[] readRecordBytes5 = {
	};
	
	private final static byte[] readRecordBytes6 = {
	};
	
	private final static byte[] readRecordBytes7 = {
	};
	
	private final static byte[] readRecordBytes8 = {
	};
	
	public static EmvCardReader getInstance() {
		apdu = ApduSender.getInstance();
		return instance;
	}
	
	private byte[] readPaymentRecords() throws CardException {
		try {
			byte[] pseResp = apdu.selectFile("".getBytes());

			// Parse the select response
			ByteArrayInputStream bIs = new ByteArrayInputStream(pseResp);
			TlvParser tlvParser = new TlvParser(bIs);
			Vector node = tlvParser.parseAll();
			for (int i = 0; i < node.size(); i++) {
				TlvCache.storeTree((TlvNode) node.elementAt(i));
			}
			
			byte[] dirData = TlvCache.load("");
			if (dirData != null) {
				for (int i = 1; i < 10; ) {
					try {
						// Read records 1-9
						byte[] sfi = dirData;
						byte[] recordResp = apdu.readRecord(sfi[0], i);
						bIs = new ByteArrayInputStream(recordResp);
						tlvParser = new TlvParser(bIs);
						Vector nodes = tlvParser.parseAll();
						for (int j = 0; j < nodes.size(); j++) {
							TlvCache.storeTree((TlvNode) nodes.elementAt(j));
						}
						
						byte[] aid = TlvCache.load("");
						if (aid != null) {
							return aid;
						}
					} catch (CardException e) {
						// Go on with the next record
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (TlvParseException e) {
						e.printStackTrace();
					}
					
					i++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new CardException("");
		} catch (TlvParseException e) {
			e.printStackTrace();
			throw new CardException("");
		}
		
		return null;
	}
	
	/**
	 * Runs GENERATE AC and returns the transaction data as a hex string.
	 *
	 * @param money amount as a hex string, may be empty
	 */
	public String buildTransactionData(String money) throws CardException, IOException {
		apdu.resetState();
		TlvCache.clear();
		apdu.resetAndGetAtr();
		
		boolean ok = selectApplication();
		if (!ok) {
			throw new CardException("");
		}
		
		if (recordList == null) {
			throw new CardException("");
		}
		
		// GET PROCESSING OPTIONS
		byte[] response = apdu.getProcessingOptions(recordList);
		byte[] commandBytes = new byte[pdolTemplate.length];
		
		// 1) Amount
		System.arraycopy(pdolTemplate, 0, commandBytes, 0, commandBytes.length);
		
		byte[] temp = new byte[transactionTemplate.length];
		System.arraycopy(transactionTemplate, 0, temp, 0, temp.length);
		
		if (!TextUtils.isEmpty(money)) {
			byte[] moneyBytes = ByteUtils.hexToBytes(money);
			System.arraycopy(moneyBytes, 0, commandBytes, 0, moneyBytes.length);
			
			byte[] dfeBytes = new byte[]{(byte)0x60};
			System.arraycopy(dfeBytes, 0, commandBytes, 24,  dfeBytes.length);
			System.arraycopy(dfeBytes, 0, temp, 63,  dfeBytes.length);
		} else {
			byte[] tag = new byte[]{(byte)0x31};
			System.arraycopy(tag, 0, commandBytes, 24,  tag.length);
			System.arraycopy(tag, 0, temp, 63,  tag.length);
		}
		

		// 2) Time and date
		String time = ByteUtils.currentTime();
		String date = ByteUtils.currentDate();
		byte[] timeBytes = ByteUtils.hexToBytes(time);
		System.arraycopy(timeBytes, 0, commandBytes, 21, timeBytes.length);
		System.arraycopy(timeBytes, 0, temp, 58, timeBytes.length);
		
		byte[] by = ByteUtils.hexToBytes(date);
		System.arraycopy(by, 0, commandBytes, 29, by.length);
		
		// 3) Unpredictable number
		date = ByteUtils.randomDigits(8);
		by = ByteUtils.hexToBytes(date);
		System.arraycopy(by, 0, commandBytes, 25, by.length);
		System.arraycopy(by, 0, temp, 45, by.length);

		// 4) GENERATE AC
		TlvCache.setSecondaryKey(timeBytes);
		response = apdu.generateAc((byte) 0x80, commandBytes);
		TlvCache.storeCommand(commandBytes);

		// Copy from the GENERATE AC response
		if (response == null || response.length < 13) {
			throw new CardException("");
		}
		int acDataLength = response[1] - 11;
		if (acDataLength < 0 || acDataLength > response.length - 13 || acDataLength > temp.length - 18) {
			throw new CardException("");
		}
		System.arraycopy(response, 2, temp, 14, 1);
		System.arraycopy(response, 5, temp, 3, 8);
		System.arraycopy(response, 13, temp, 18, acDataLength);
		System.arraycopy(response, 3, temp, 40, 2);

		System.arraycopy(commandBytes, 0, temp, 67, 6);
		
		return ByteUtils.bytesToHex(temp);
	}
	
	public boolean selectApplication() throws IOException {
		byte[] selectResp;
		
		try {
			selectResp = apdu.selectFile(ppseBytes);
		}
		catch(CardException e) {
			// Fall back to the known AIDs
			try {
				selectResp = apdu.selectFile(aidSelectBytes);
			}
			catch(CardException e1) {
				try {
					selectResp = apdu.selectFile(aidBytes1);
				}
				catch(CardException e2) {
					try {
						selectResp = apdu.selectFile(aidBytes2);
					}
					catch(CardException e3) {
						// Fall back to reading the directory records
						try {
							byte[] cr = readPaymentRecords();
							if (cr == null) {
								return false;
							}
							
							selectResp = apdu.selectFile(cr);
						} catch (CardException ie) {
							ie.printStackTrace();
							return false;
						}
					}
				}
			}
		}
		
		fileControlInfo = selectResp;
		
		return true;
	}

	public String readCardNumber() throws CardException, IOException {

		try {
			lock.lock();
			
			// Stage 1a: initialization
			apdu.resetState();
			TlvCache.clear();
			apdu.resetAndGetAtr();
			
			if (!selectApplication()) {
				throw new CardException("");
			}
			
			try {
				ByteArrayInputStream bIs = new ByteArrayInputStream(fileControlInfo);
				TlvParser tlvParser = new TlvParser(bIs);
				Vector node = tlvParser.parseAll();
				for (int i = 0; i < node.size(); i++) {
					TlvCache.storeTree((TlvNode) node.elementAt(i));
				}
				
				byte[] clis = TlvCache.load("");
				
				byte[] fic = null;
				if (clis != null) {
					bIs = new ByteArrayInputStream(clis);
					tlvParser = new TlvParser(bIs);
					Vector vector = tlvParser.parseRecords();
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					for (int i = 0; i < vector.size(); i++) {
						TlvNode coreNode = (TlvNode) vector.elementAt(i);
						byte[] bytes = TlvEncoder.encode(coreNode.getTag(), coreNode.getLength());

						os.write(bytes);
					}
					byte[] finalBytes = os.toByteArray();
					
					// Tag 0x83, length, data
					os = new ByteArrayOutputStream();
					os.write((byte) 0x83);
					os.write((byte) finalBytes.length);
					os.write(finalBytes);
					fic = os.toByteArray();
				} else {
					fic = noRecordsBytes;
				}
				
				recordList = fic;

				// GET PROCESSING OPTIONS
				byte[] termResp = apdu.getProcessingOptions(recordList);
				byte[] gpoResp;
				
				{
					bIs = new ByteArrayInputStream(termResp);
					tlvParser = new TlvParser(bIs);
					TlvNode gpoTemplate = tlvParser.parseNode();
					gpoResp = gpoTemplate.getValue();
	
					// Format 1 (tag 80): skip the first two bytes (the AIP), the rest is the AFL
					byte[] newUCommands = new byte[gpoResp.length - 2];
					System.arraycopy(gpoResp, 2, newUCommands, 0, newUCommands.length);
					// Format 2 (tag 77): the AFL is the value of tag 94 inside the template
					if ("77".equals(gpoTemplate.getTag())) {
						for (int i = 0; i < gpoTemplate.getChildren().size(); i++) {
							TlvNode child = (TlvNode) gpoTemplate.getChildren().elementAt(i);
							if ("94".equals(child.getTag())) {
								newUCommands = child.getValue();
							}
						}
					}
					
					AflParser ap = new AflParser(newUCommands);
					ArrayList aflList = ap.parse();
					
					ArrayList tagsList = new ArrayList();
					tagsList.add("");
					tagsList.add("");
					tagsList.add("");
					tagsList.add("");
					tagsList.add("");
					
					for (int i = 0; i < aflList.size(); i++) {
						AflEntry aflEntry = (AflEntry) aflList.get(i);
						for (int offset = aflEntry.getFirstRecord(); offset <= aflEntry.getLastRecord(); offset++) {
							byte[] record = apdu.readRecord(aflEntry.getSfi(), offset);
							
							bIs = new ByteArrayInputStream(record);
							tlvParser = new TlvParser(bIs);
							TlvNode gpoNode = tlvParser.parseNode();
							
							if (TlvUtils.containsTag(gpoNode, tagsList) == true) {
								TlvCache.storeTree(gpoNode);
							}
						}
					}
				}
			}
			catch(TlvParseException e) {
				e.printStackTrace();
				throw new CardException("");
			}
			finally {
				apdu.resetState();
			}
			
			byte[] ppr = TlvCache.load("");
			if (ppr == null) {
				throw new CardException("");
			}
			
			String cardNumber = ByteUtils.bytesToHex(ppr);
			if (cardNumber.endsWith("")) {
				cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
			}
			
			return cardNumber;
		}
		finally {
			apdu.resetState();
			lock.unlock();
		}
	}
	
	private Lock lock = new ReentrantLock();
	
	private EmvCardReader() {
	}
}
