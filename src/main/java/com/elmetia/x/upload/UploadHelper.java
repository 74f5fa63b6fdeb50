/*
 * Uploads a task's file through the bundled Qiniu classes and reports to the given Handler.
 * Message 3 carries integer percent progress, 1 a map of key, result and response on success, and
 * 2 an ErrorInfo on failure or when the file is missing. The region comes from the task's two
 * hosts, or, without both, from one of two presets chosen by task type. The static uploadManager
 * is reused until the host differs from the previous call's, and the static cancelled flag is
 * reset at each start and read by the cancellation callback.
 */
package com.elmetia.x.upload;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elmetia.error.ErrorInfo;
import com.elmetia.qiniu.android.region.b;
import com.elmetia.qiniu.android.d.a_2;
import com.elmetia.qiniu.android.d.c;
import com.elmetia.qiniu.android.d.f;
import com.elmetia.qiniu.android.d.g;
import com.elmetia.qiniu.android.d.h;
import com.elmetia.qiniu.android.d.j;
import com.elmetia.qiniu.android.d.k;
import com.elmetia.qiniu.android.common.Base64Utils;
import com.elmetia.util.DeviceUtils;
import com.elmetia.video.VideoUpload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadHelper {

	
	public static void upload(Context context,VideoUpload.Task task, Handler handler) {

		
		int type = task.type;
		String path = task.filePath;
		String token = task.token;
		String key = task.key;
		String upHost = task.upHost;
		String upHostBackup = task.upHostBackup;
		
		b region = null;
		
		if (!TextUtils.isEmpty(upHost) && !TextUtils.isEmpty(upHostBackup)) {
			region = b.a(upHost,upHostBackup,"","");
		}
		if (region==null) {
			if (type == 0) {
				region = b.a;
			}else{
				region = b.b;
			}
		}
		
		boolean hostChanged = false;
		// The first call has no previous host, so hostChanged stays false; the manager is still
		// built there because it is null.
		if (lastUpHost!=null && !lastUpHost.equals(upHost)) {
			hostChanged = true;
		}
		lastUpHost = upHost;
		cancelled = false;
		
		File f = new File(path);
		if (f.exists()) {
			// The region goes into the configuration, so a different host needs a new manager.
			if (uploadManager == null||hostChanged) {
				
				try {
					String dirPath = context.getFilesDir() + "";
					com.elmetia.qiniu.android.d.a.a recorder = new com.elmetia.qiniu.android.d.a.a(dirPath);
					c keyGen = new c() {

						@Override
						public String a(String key, File file) {
							// The generated key is the Base64 form of the file's absolute path,
							// independent of the upload key passed in.
							String path = file.getAbsolutePath();
							String str2Base64 = Base64Utils.encodeBase64(path);
							return str2Base64;
						}
					};
					a_2 configuration = new a_2.a().a(256 * 1024).b(512 * 1024)
							.c(10).d(60).a(recorder).a(recorder, keyGen).a(region).a();

					
					uploadManager = new j(configuration);
				} catch (IOException e) {
					Log.e("QiniuAndoridSDK", e.getMessage());
				}
			}
			final long size = f.length();
			final long startTime = System.currentTimeMillis();
			k uploadOption = new k(null, null, false,
					new h() {
						@Override
						public void a(String key, double percent) {
							// percent is scaled and truncated, e.g. 0.375 gives 37.
							Integer p=(int)(percent*100);
							handler.obtainMessage(3,p).sendToTarget();
						}
					}, new f() {
						@Override
						public boolean a() {
							return cancelled;
						}
					});
			uploadManager.a(f, key, token, new g() {
				@Override
				public void a(String key, com.elmetia.qiniu.android.b.j ret, JSONObject response) {
					ret.n = size;
					long endTime = System.currentTimeMillis();
					// Elapsed time in seconds, e.g. 2500 ms gives 2.5; size, time and network type
					// are set on ret before the result is checked.
					ret.o = (endTime-startTime)/1000.0;
					ret.p = DeviceUtils.getNetworkType(context);
					if (ret.d()) {
						try{
							HashMap<String, Object> m = new HashMap<String, Object>();
							m.put("key", key);
							m.put("result", response);
							m.put("response", ret.j());
							handler.obtainMessage(1,m).sendToTarget();
						}catch(Exception e){
							
						}
						
					}else{
						ErrorInfo error = new ErrorInfo(0, null,null,null, ret.j());
						handler.obtainMessage(2, error).sendToTarget();
					}
				}
			}, uploadOption);
		}else{
			ErrorInfo error = new ErrorInfo(0, "file not found", null,null,null);
			handler.obtainMessage(2, error).sendToTarget();
		}
	}

	public static String lastUpHost = null;
	public static boolean cancelled = false;
	public static j uploadManager;
	
}
