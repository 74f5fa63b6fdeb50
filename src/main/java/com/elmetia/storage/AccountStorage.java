/*
 * loadAccounts reads the shared record file and looks for a record whose key equals this app's
 * package. If that record is marked logged in, it sets synced and turns on Logger.loggable. If the
 * app has no record, the file is rewritten through saveAccounts with a record for this app
 * appended. saveAccounts serializes a record count followed by each record, and invertBytes runs
 * on both write and read so the two cancel out. Nothing happens without writable external storage.
 */
package com.elmetia.storage;

import android.content.Context;
import android.os.Environment;

import com.elmetia.util.DeviceUtils;
import com.elmetia.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Keeps a list of app records in the shared file elmetia/d on external storage. Every byte is
 * complemented on disk.
 */
public class AccountStorage 
{
	public static boolean synced;
	
	static class AccountRecord
	{
		String userKey;
		String accountName;
		boolean loggedIn;
		
		/**
		 * Field order is userKey, loggedIn, accountName; read must use the same order, or every
		 * later record shifts.
		 */
		void write(DataOutputStream dos) throws IOException
		{
			// user key
			dos.writeUTF(userKey);
			// is login
			dos.writeBoolean(loggedIn);
			// account name
			dos.writeUTF(accountName);
		}
		
		void read(DataInputStream dis) throws IOException
		{
			userKey = dis.readUTF();
			loggedIn = dis.readBoolean();
			accountName = dis.readUTF();
		}
	}
	
	public static void loadAccounts(Context context)
	{
		// If we have a writable external storage, we use it.
		boolean externalStorageWritable = DeviceUtils.isExternalStorageWritable(context);
		if(externalStorageWritable){
			// Gets the file "<external storage>/elmetia/d"
			String path = Environment.getExternalStorageDirectory() + "/elmetia";
			File dir = new File(path);
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			String filePath = path + "/d";
			File file = new File(filePath);
			String packageName = DeviceUtils.getPackageName(context);
			try{
				// Stays true unless a record for this package is found, in which case the loop
				// stops early without rewriting the file.
				boolean newAccount = true;
				if(file.exists()){
					InputStream in = new FileInputStream(file);
					byte[] data = new byte[in.available()];
					in.read(data);
					in.close();
					data = invertBytes(data);
					ByteArrayInputStream bin = new ByteArrayInputStream(data);
					DataInputStream din = new DataInputStream(bin);
					int accountNum = din.readInt();
					ArrayList<AccountRecord> accountList = new ArrayList<AccountRecord>();
					// Trusts the stored count. A truncated or foreign file makes readUTF throw,
					// and the catch below swallows the error.
					for(int i = 0; i < accountNum; i++){
						AccountRecord account = new AccountRecord();
						accountList.add(account);
						account.read(din);
						
						if(packageName.equals(account.userKey)){
							if(account.loggedIn){
								synced = true;
								Logger.loggable = true;
							}
							newAccount = false;
							break;
						}
					}
					
					// Here the loop has read every record, so the full list is written back with
					// this app's record appended.
					if(newAccount){
						saveAccounts(context, accountList);
					}
				}
				else{
					// With no file yet, a new one is created that holds only this app's record.
					saveAccounts(context, null);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends a record for the calling app to the given list, which mutates a caller's list, with
	 * loggedIn left false. It then overwrites the whole file with the count and all records.
	 * IOExceptions propagate to the caller.
	 */
	public static void saveAccounts(Context context, ArrayList<AccountRecord> accountList) throws IOException
	{
		// If we have a writable external storage, we use it.
		boolean externalStorageWritable = DeviceUtils.isExternalStorageWritable(context);
		if(externalStorageWritable){
			String path = Environment.getExternalStorageDirectory() + "/elmetia";
			File dir = new File(path);
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			String filePath = path + "/d";
			if(accountList == null){
				accountList = new ArrayList<AccountRecord>();
			}
			
			AccountRecord account = new AccountRecord();
			account.userKey = DeviceUtils.getPackageName(context);
			account.accountName = DeviceUtils.getAppName(context);
			accountList.add(account);
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			int accountSize = accountList.size();
			dos.writeInt(accountSize);
			for(int i = 0; i < accountSize; i++){
				accountList.get(i).write(dos);
			}
			
			dos.close();
			byte[] data = bout.toByteArray();
			data = invertBytes(data);
			OutputStream out = new FileOutputStream(filePath);
			out.write(data, 0, data.length);
			out.close();
		}
	}
	
	/**
	 * Bitwise complement of each byte, returned in a new array, so applying it twice restores the
	 * input; for example 0x0F becomes 0xF0 and back. An empty array gives an empty array.
	 */
	public static byte[] invertBytes(byte[] a)
	{
		int size = a.length;
		byte[] result = new byte[size];
		for(int i = 0; i < size; ++i){
			result[i] = (byte) (~a[i]);
		}
		
		return result;
	}
	
	/**
	 * True only after loadAccounts found this app's record marked logged in; nothing in this class
	 * resets it.
	 */
	public static boolean isSynced()
	{
		return synced;
	}
}
