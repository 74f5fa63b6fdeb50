/*
 * Not a vendor class: what the sign-in, billing and exit stand-ins under stubs/java share.
 * A sign-in stand-in answers with the user below; a billing stand-in answers unpaid unless a test
 * has set paid; a store's exit page is a plain dialog that asks the player.
 */
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandIn {

	/** The user every sign-in stand-in answers with. */
	public static final String USER_ID = "10001";

	/** Access tokens the sign-in stand-ins have handed out, and whose user each is (AccountServer reads them). */
	public static final Map<String, String> tokens = new ConcurrentHashMap<>();

	/** Unpaid: only a test's own call sets this. */
	public static volatile boolean paid = false;

	public static String issueToken() {
		String token = UUID.randomUUID().toString();
		tokens.put(token, USER_ID);
		return token;
	}

	/** Runs on the main thread, later, as the vendor SDKs answer. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The store's exit page: "Exit" runs exit, "Cancel" runs cancel (either may be null). */
	public static void askExit(final Activity activity, final Runnable exit, final Runnable cancel) {
		post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage("Exit the game?")
						.setPositiveButton("Exit", (d, w) -> { if (exit != null) exit.run(); })
						.setNegativeButton("Cancel", (d, w) -> { if (cancel != null) cancel.run(); })
						.show();
			}
		});
	}
}
