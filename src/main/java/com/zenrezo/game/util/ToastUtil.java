/*
 * Shows a long, screen-centred toast on the context's main looper, so any thread may call it; a
 * null text or context is ignored.
 */
package com.zenrezo.game.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil 
{
	public static void showCenterToast(final String toastStr, final Context context) 
	{
		if (toastStr == null || context == null)
		{
			return;
		}
		Handler handle = new Handler(context.getMainLooper());
		handle.post(new Runnable() {
			public void run() 
			{
				Toast toast = Toast.makeText(context, toastStr, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
    }
}
