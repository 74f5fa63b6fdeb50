/*
 * Drives the SDK's account pages end to end under Robolectric, against a CommunityServer that is
 * started fresh for each test. Each test launches the example activity with a region and asks
 * KTAccountManager for a log-in. It then fills in and taps views on whichever BasePage
 * ActivityStarter reports as active. The helpers page, landing, type, click and waitFor are shared
 * by the flows; click moves the main looper on 700 ms before each tap and idles it afterwards.
 * Results are checked in three places: the login listener fields, statusChanges, and records read
 * straight from the server.
 */
package com.elmetia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetia.account.flow.CompleteProfilePage;
import com.elmetia.account.flow.EmailRegisterPage;
import com.elmetia.account.flow.LandingLoginPage;
import com.elmetia.account.flow.LocalLoginPage;
import com.elmetia.account.flow.PhoneLoginPage;
import com.elmetia.account.flow.RegisterPhonePage;
import com.elmetia.account.flow.RetrievePasswordPhonePage;
import com.elmetia.account.flow.SecureVerifyFailPage;
import com.elmetia.account.flow.SecureVerifyPage;
import com.elmetia.account.flow.UsernameLoginPage;
import com.elmetia.example.CommunityExampleActivity;
import com.elmetia.hot.HotPage;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.login.SsoManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.page.BasePage;
import com.elmetia.pages.ChangeUserInfoPage;
import com.elmetia.sdk.R;
import com.elmetia.server.CommunityServer;
import com.elmetia.widget.ConfirmDialog;

import host.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The account jobs from the example host's start: the host asks the SDK to log in, the user goes
 * through the SDK's pages as they open, against the community server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
	/**
	 * Tests read its stored records (users, games, verifications) as well as its mail outbox and
	 * SMS codes.
	 */
	CommunityServer server;
	CommunityExampleActivity activity;
	/** What the host's login-status listener was told, in order ("in:<nickname or id>", "out"). */
	final List<String> statusChanges = new ArrayList<String>();
	/** What the host's KTLoginListener got. */
	KTUser loginUser;
	KTError loginError;
	/**
	 * Set only by the listener that askForLogin installs; askForLogin clears it, so a true value
	 * means the answer came after the latest request.
	 */
	boolean loginAnswered;

	@Before
	public void start() throws Exception {
		// A new server per test, so users registered in one test do not exist in the next.
		server = CommunityServer.start();
		// each test's device starts with no saved accounts (the cache outlives the test's files)
		SsoManager.accounts = null;
		SsoManager.validAccounts = null;
		// the last tap's time outlives the test too, and each test's clock starts again
		com.elmetia.i.page.ThrottledClickListener.lastGlobalClickTime = 0;
	}

	@After
	public void stop() {
		// Logs out before the server stops, so the account state that KTAccountManager keeps does
		// not carry into the next test.
		KTAccountManager.logout();
		server.stop();
	}

	void startExample(String region) throws Exception {
		// The region goes into the app's manifest meta-data before launch: "International" for the
		// e-mail and game-user flows, "China" for the phone flows.
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		meta.putString("ELMETIA_REGION", region);
		activity = Screen.launch(CommunityExampleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityExampleActivity.class));
		// Nothing else may run until the SDK's config reports it is enabled.
		waitFor(() -> com.elmetia.model.SdkConfig.isEnabled());
		KTAccountManager.setLoginStatusChangedListener(new KTAccountManager.OnLoginStatusChangedListener() {
			@Override
			public void onLoginStatusChanged(boolean loggedIn, KTUser user) {
				// Records the user's id, so tests match entries against "in:" plus the id returned
				// by registerByEmail.
				statusChanges.add(loggedIn ? "in:" + user.getUserId() : "out");
			}
		});
	}

	/** The host asks for a log-in with the SDK's pages. */
	void askForLogin() {
		loginAnswered = false;
		loginUser = null;
		// The listener answers later, not at once: in the e-mail test loginAnswered is only
		// checked after ElmeTia.dismiss.
		KTAccountManager.login(true, 0, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean success, KTUser user, KTError error) {
				loginAnswered = true;
				// A failed answer leaves loginUser null, while loginError keeps whatever error
				// came with it.
				loginUser = success ? user : null;
				loginError = error;
			}
		});
		// Running the looper lets the first log-in page open before the caller looks for it.
		idle();
	}

	@Test
	public void emailRegistrationWithProfileThenPasswordLogin() throws Exception {
		startExample("International");
		String id = registerByEmail("ann@example.org", "secret1", "Ann");
		assertEquals("Ann", server.get("users", id).getString("nickname"));
		assertTrue(statusChanges.contains("in:" + id));
		// the host's listener answers when the community closes
		ElmeTia.dismiss();
		idle();
		assertTrue(loginAnswered);
		assertEquals("Ann", loginUser.getNickname());

		KTAccountManager.logout();
		idle();
		assertEquals("out", statusChanges.get(statusChanges.size() - 1));
		assertNull(KTAccountManager.currentAccount());

		// The second log-in shows that logging out keeps the account's e-mail in the username
		// field and that the password alone logs it in.
		askForLogin();
		click(landing(), R.id.kryptanium_login_landing_login);
		UsernameLoginPage login = page(UsernameLoginPage.class);
		assertEquals("ann@example.org", text(login, R.id.kryptanium_usernamelogin_username));
		type(login, R.id.kryptanium_usernamelogin_password, "secret1");
		click(login, R.id.kryptanium_usernamelogin_login);
		waitFor(() -> KTAccountManager.isLoggedIn());
		assertEquals(id, KTAccountManager.currentAccount().getUserId());
		assertEquals("Ann", KTAccountManager.currentAccount().getNickname());
		ElmeTia.dismiss();
		idle();
		assertEquals(id, loginUser.getUserId());
	}

	@Test
	public void twoWrongPasswordsOfferTheReset() throws Exception {
		startExample("International");
		registerByEmail("bob@example.org", "secret2", "Bob");
		KTAccountManager.logout();
		askForLogin();
		click(landing(), R.id.kryptanium_login_landing_login);
		UsernameLoginPage login = page(UsernameLoginPage.class);
		type(login, R.id.kryptanium_usernamelogin_username, "bob@example.org");
		type(login, R.id.kryptanium_usernamelogin_password, "wrong12");
		click(login, R.id.kryptanium_usernamelogin_login);
		// failCount is read straight from the page, so the test can tell the first failure has
		// been handled before the second tap.
		waitFor(() -> login.failCount == 1);
		// One wrong password is not enough for the reset offer; the second tap, with the same
		// wrong password, brings it.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		click(login, R.id.kryptanium_usernamelogin_login);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertFalse(KTAccountManager.isLoggedIn());
		// the offer leads to the reset page
		offer.findViewById(R.id.kt_dialog_positive).performClick();
		idle();
		// Compared by simple name because that page's class is not imported here.
		assertEquals("ResetPasswordByAccountPage", ActivityStarter.getActivePage().getClass().getSimpleName());
	}

	@Test
	public void phoneRegistrationWithTheIssuedCodeThenPhoneLogin() throws Exception {
		startExample("China");
		askForLogin();
		click(landing(), R.id.kryptanium_login_landing_register);
		RegisterPhonePage register = page(RegisterPhonePage.class);
		// The server keys SMS codes by area code, a dash and then the number, so the page's chosen
		// area code is read before the code is requested.
		String area = register.countryInfo.areaCode;
		type(register, R.id.kryptanium_phoneregister_number, "5551234567");
		type(register, R.id.kryptanium_phoneregister_password, "secret3");
		click(register, R.id.kryptanium_phoneregister_get_verifycode);
		waitFor(() -> server.login.lastSmsCode(area + "-5551234567") != null);
		String code = server.login.lastSmsCode(area + "-5551234567");
		// Keeps the first five characters and adds 1 if the code ends in 0, else 0, so for a
		// six-character code only the last character differs: 482910 becomes 482911 and 482913
		// becomes 482910.
		type(register, R.id.kryptanium_phoneregister_verifycode, code.substring(0, 5) + (code.endsWith("0") ? "1" : "0"));
		click(register, R.id.kryptanium_phoneregister_register);
		idle();
		assertFalse("a code the server did not issue", KTAccountManager.isLoggedIn());
		type(register, R.id.kryptanium_phoneregister_verifycode, code);
		click(register, R.id.kryptanium_phoneregister_register);
		CompleteProfilePage profile = page(CompleteProfilePage.class);
		type(profile, R.id.kryptanium_complete_userprofile_nickname, "Cai");
		click(profile, R.id.kryptanium_complete_userprofile_done);
		waitFor(() -> "Cai".equals(KTAccountManager.currentAccount().getNickname()));
		String id = KTAccountManager.currentAccount().getUserId();
		ElmeTia.dismiss();
		// Dismissing the community first and then logging out leaves the next askForLogin starting
		// from a logged-out state.
		KTAccountManager.logout();
		idle();

		askForLogin();
		click(landing(), R.id.kryptanium_login_landing_login);
		PhoneLoginPage login = page(PhoneLoginPage.class);
		// The phone log-in page is pre-filled with the number as registered, without the area
		// code.
		assertEquals("5551234567", text(login, R.id.kryptanium_phonelogin_number));
		type(login, R.id.kryptanium_phonelogin_password, "secret3");
		click(login, R.id.kryptanium_phonelogin_login);
		waitFor(() -> KTAccountManager.isLoggedIn());
		assertEquals(id, KTAccountManager.currentAccount().getUserId());
	}

	/** A device of a country the area-code list lacks, with no number used before: nothing is picked, the pages still work. */
	@Test
	public void phoneLoginOnADeviceOfAnUnlistedCountry() throws Exception {
		Locale device = Locale.getDefault();
		// Locale.setDefault changes the whole JVM, so the old locale is restored in finally, even
		// when an assertion fails.
		Locale.setDefault(Locale.FRANCE);
		try {
			startExample("China");
			askForLogin();
			click(landing(), R.id.kryptanium_login_landing_login);
			PhoneLoginPage login = page(PhoneLoginPage.class);
			type(login, R.id.kryptanium_phonelogin_number, "5551234567");
			type(login, R.id.kryptanium_phonelogin_password, "secret3");
			click(login, R.id.kryptanium_phonelogin_login);
			// The number was never registered against this test's server, so no log-in may result;
			// the point is that the pages keep working.
			assertFalse(KTAccountManager.isLoggedIn());
			click(login, R.id.kryptanium_phonelogin_forgetpassword);
			// The forgot-password page takes over the number typed on the log-in page.
			assertEquals("5551234567", text(page(RetrievePasswordPhonePage.class), R.id.kryptanium_phone_retrievepwd_number));
			ElmeTia.dismiss();
			idle();
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void gameUserLoginAndProfileFromTheGame() throws Exception {
		startExample("International");
		final String[] got = new String[2];
		KTAccountManager.loginWithGameUser("player-7", new KTAccountManager.KTGameUserLoginListener() {
			@Override
			public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
				got[0] = gameUserId;
				// A failed log-in leaves got[1] null, so the wait below is only met on success.
				got[1] = success ? user.getUserId() : null;
			}
		});
		waitFor(() -> got[1] != null);
		assertEquals("player-7", got[0]);
		assertTrue(statusChanges.contains("in:" + got[1]));

		final KTUser[] named = new KTUser[1];
		KTAccountManager.setNickname("Dee", new KTAccountManager.OnSetNicknameListener() {
			@Override
			public void onSetNicknameResult(boolean success, String nickname, KTUser user, KTError error) {
				named[0] = user;
			}
		});
		waitFor(() -> named[0] != null);
		assertEquals("Dee", KTAccountManager.currentAccount().getNickname());
		final KTError[] refused = new KTError[1];
		// The refusal is read right after the call with no wait or idle, so it must arrive
		// synchronously; the server's nickname is checked afterwards to show it stayed unchanged.
		KTAccountManager.updateProfile(null, null, 3, new KTAccountManager.OnUpdateProfileListener() {
			@Override
			public void onUpdateProfileResult(boolean success, KTUser user, KTError error) {
				refused[0] = error;
			}
		});
		assertEquals(-2, refused[0].code);
		assertEquals("Dee", server.get("users", got[1]).getString("nickname"));
	}

	@Test
	public void bindEmailSendsHomeOnlyWhileTheUserHasOne() throws Exception {
		startExample("International");
		// Ann registered with her email: binding one opens the home instead
		registerByEmail("ann@example.org", "secret1", "Ann");
		assertTrue(ElmeTia.openPage("bind_email", null));
		idle();
		assertTrue(ActivityStarter.getActivePage() instanceof HotPage);
		// the game then logs in its player, who has none: the binding page opens for him
		final boolean[] done = new boolean[1];
		// done only turns true on success, so the wait below also proves the game user logged in.
		KTAccountManager.loginWithGameUser("player-8", (success, gameUserId, user, error) -> done[0] = success);
		waitFor(() -> done[0]);
		assertTrue(ElmeTia.openPage("bind_email", null));
		idle();
		assertTrue(ActivityStarter.getActivePage() instanceof ChangeUserInfoPage);
	}

	@Test
	public void savedAccountLogsInAfterTheSecurityCheck() throws Exception {
		startExample("International");
		final String id = registerByEmail("eve@example.org", "secret5", "Eve");
		ElmeTia.dismiss();
		KTAccountManager.logout();
		// Logging out must leave Eve saved on the device before the log-in can start on the
		// saved-account page.
		waitFor(() -> SsoManager.hasAccounts(activity));

		// the log-in starts on the account saved on the device
		askForLogin();
		LocalLoginPage saved = page(LocalLoginPage.class);
		assertEquals("Eve", text(saved, R.id.kryptanium_login_nickname_single));
		click(saved, R.id.kryptanium_login_local_info_button);
		SecureVerifyPage check = page(SecureVerifyPage.class);
		// The grid's adapter is set only once the server's question has arrived; pick needs it.
		waitFor(() -> ((GridView) check.rootView.findViewById(R.id.kryptanium_secure_authentication_gridview)).getAdapter() != null);
		// the server asked which game the account played; the example's game is the answer
		List<JSONObject> asked = server.all("verifications");
		JSONArray options = asked.get(asked.size() - 1).getJSONArray("options");
		// The right option is the one whose name is a game the server holds; if several match, the
		// last one wins.
		int right = -1;
		for (int i = 0; i < options.length(); i++) {
			if (server.get("games", options.getJSONObject(i).getString("name")) != null) right = i;
		}
		// Picks the option after the right one, wrapping round: with 4 options and right at 3 it
		// picks 0, and with right at 1 it picks 2.
		pick(check, (right + 1) % options.length());
		page(SecureVerifyFailPage.class);
		assertFalse(KTAccountManager.isLoggedIn());

		askForLogin();
		click(page(LocalLoginPage.class), R.id.kryptanium_login_local_info_button);
		final SecureVerifyPage again = page(SecureVerifyPage.class);
		waitFor(() -> ((GridView) again.rootView.findViewById(R.id.kryptanium_secure_authentication_gridview)).getAdapter() != null);
		asked = server.all("verifications");
		options = asked.get(asked.size() - 1).getJSONArray("options");
		// The right index is worked out again from the newest verification request instead of
		// reusing the first one's.
		for (int i = 0; i < options.length(); i++) {
			if (server.get("games", options.getJSONObject(i).getString("name")) != null) right = i;
		}
		pick(again, right);
		waitFor(() -> KTAccountManager.isLoggedIn());
		assertEquals(id, KTAccountManager.currentAccount().getUserId());
	}

	/** Taps the game icon of this option of the security check. */
	static void pick(SecureVerifyPage page, int option) {
		GridView grid = (GridView) page.rootView.findViewById(R.id.kryptanium_secure_authentication_gridview);
		// Asks the adapter for a new view of the option instead of using the grid's on-screen
		// child, so no layout pass is needed.
		View item = grid.getAdapter().getView(option, null, grid);
		// Moves the main looper on past the pages' double-tap window before the tap.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		item.findViewById(R.id.kryptanium_secure_authentication_gameicon).performClick();
		idle();
	}

	/** A new user registers by e-mail and completes the profile; returns its id. */
	String registerByEmail(String email, String password, String nickname) throws Exception {
		askForLogin();
		click(landing(), R.id.kryptanium_login_landing_register);
		EmailRegisterPage register = page(EmailRegisterPage.class);
		type(register, R.id.kryptanium_emailregister_username, email);
		type(register, R.id.kryptanium_emailregister_password, password);
		click(register, R.id.kryptanium_emailregister_register);
		// The determine button is shown once the server has accepted the registration and sent its
		// mail.
		waitFor(() -> register.determineButton.getVisibility() == View.VISIBLE);
		// The newest mail in the outbox must be addressed to this e-mail; the flow then goes on
		// without reading anything from it.
		JSONObject mail = server.login.outbox.get(server.login.outbox.size() - 1);
		assertEquals(email, mail.getString("to"));
		click(register, R.id.kryptanium_emailregister_determine);
		CompleteProfilePage profile = page(CompleteProfilePage.class);
		type(profile, R.id.kryptanium_complete_userprofile_nickname, nickname);
		click(profile, R.id.kryptanium_complete_userprofile_done);
		// Waits on both the log-in and the nickname, because the profile step finishes after the
		// log-in itself.
		waitFor(() -> KTAccountManager.isLoggedIn() && nickname.equals(KTAccountManager.currentAccount().getNickname()));
		return KTAccountManager.currentAccount().getUserId();
	}

	/**
	 * The landing page: the log-in starts there, or on the accounts saved on the device, which offer
	 * "another account".
	 */
	static LandingLoginPage landing() throws Exception {
		waitFor(() -> ActivityStarter.getActivePage() instanceof LandingLoginPage
				|| ActivityStarter.getActivePage() instanceof LocalLoginPage);
		// With accounts saved on the device the log-in opens on them, so the "other account"
		// button is tapped to get to the landing page.
		if (ActivityStarter.getActivePage() instanceof LocalLoginPage) {
			click(ActivityStarter.getActivePage(), R.id.kryptanium_login_other_account_button);
		}
		return page(LandingLoginPage.class);
	}

	static <T extends BasePage> T page(final Class<T> type) throws Exception {
		// Blocks until a page of this type is active, then returns it cast to that type.
		waitFor(() -> type.isInstance(ActivityStarter.getActivePage()));
		return type.cast(ActivityStarter.getActivePage());
	}

	/**
	 * Sets the text directly, with no key events, so any text listeners see a single change.
	 */
	static void type(BasePage page, int id, String text) {
		((TextView) page.rootView.findViewById(id)).setText(text);
	}

	static String text(BasePage page, int id) {
		return ((TextView) page.rootView.findViewById(id)).getText().toString();
	}

	/** A tap as the user does it: a while after the last one (the pages drop quick double taps). */
	static void click(BasePage page, int id) {
		// Each tap comes 700 ms after the previous one on the main looper's clock, so the pages'
		// throttle never drops it.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		View v = page.rootView.findViewById(id);
		assertNotNull(v);
		// A missing or disabled view fails the test at this tap, before any later wait.
		assertTrue("enabled: " + v, v.isEnabled());
		v.performClick();
		idle();
	}

	/**
	 * Runs only what is already due on the main looper; work on other threads needs waitFor.
	 */
	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		host.Screen.await(c);
	}
}
