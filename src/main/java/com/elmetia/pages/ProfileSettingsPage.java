/*
 * Builds the logged-in user's profile settings screen and keeps it current. It covers username,
 * nickname, bio, password, gender, avatar, banner, phone and email binding, chat blocking and
 * logout. configurePage declares the layout, the clickable rows and the notification ids.
 * onViewCreated then runs bindViews, which sets row visibility from feature flags and region and
 * calls refreshItem for each row, reading everything from LoginManager.getLoginUser().
 * onNotification maps each listened id back to one refreshItem case, so edits made on other pages
 * are redrawn here. Gender and chat-blocking changes go through UserApi.modifyProfile and return
 * in onResult, matched against the stored request ids.
 */
package com.elmetia.pages;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.account.flow.EmailVerifyPage;
import com.elmetia.cache.NetLog;
import com.elmetia.cache.Request;
import com.elmetia.chat.controller.BlockedUsersPage;
import com.elmetia.common.AppUtils;
import com.elmetia.common.Tools;
import com.elmetia.context.AppConfig;
import com.elmetia.context.AppSettings;
import com.elmetia.context.FeatureFlags;
import com.elmetia.context.FeatureFlags2;
import com.elmetia.context.NotificationManager;
import com.elmetia.context.RegionSettings;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PageUtils;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.SdkConfig;
import com.elmetia.model.UserInfo2;
import com.elmetia.notification.Notification;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.Logger;
import com.elmetia.util.Persistence;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.widget.ConfirmDialog;
import com.elmetia.widget.KTLinkableTextView;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(8)
public class ProfileSettingsPage extends BasePage implements DialogInterface.OnClickListener,
		CompoundButton.OnCheckedChangeListener, BitmapCallback, KTLinkableTextView.OnLinkClickListener,
		MenuDialog.OnItemSelectedListener {

	/**
	 * Assigned in bindViews; refreshItem(0) writes the username into it only when it is non-null.
	 */
	public TextView usernameView;
	public View usernameIcon;
	/**
	 * Computed in bindViews and cleared by refreshItem(0) once a username exists; onViewClick
	 * opens the username editor only while this is true.
	 */
	public boolean usernameEditable = false;

	/**
	 * Tag of the most recent gender change request; onResult compares incoming request tags
	 * against it.
	 */
	public int requestId;
	/**
	 * Tag of the most recent chat-blocking request, matched separately in onResult.
	 */
	public int blockChatRequestId;
	public View phoneBindingContainer;
	public View snsSyncContainer;
	public View emailLayout;
	public View passLayout;
	public View rootView;
	/**
	 * showGenderMenu opens the gender menu only while this is false.
	 */
	public boolean menuShowing;
	/**
	 * Looked up in refreshItem(8) rather than in bindViews directly, so it stays null until that
	 * case has run; bindViews checks for null before hiding it.
	 */
	public View sendEmailLayout;
	public View privacyLayout;
	public View privacySubtitle;
	public View blockLayout;

	public ProfileSettingsPage(Context context, Intent intent,
			HashMap<String, Object> map) {
		super(context, intent, map);

	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kryptanium_user_profile_setting_layout;
		config.pageId = "settings";
		// Clicks on these ids reach onViewClick; getPassThroughIds reuses this same array, minus
		// the logout button.
		config.clickIds = new int[] {
				R.id.kryptanium_profile_setting_head_image_linearlayout,
				R.id.kryptanium_profile_setting_pass_linearlayout,
				R.id.kryptanium_profile_setting_email_linearlayout,
				R.id.kryptanium_settings_phonebinding_container,
				R.id.kryptanium_profile_button_logout,
				R.id.kryptanium_profile_setting_gender_layout,
				R.id.kryptanium_profile_setting_privacypolicy_layout,
				R.id.kryptanium_profile_setting_privacy_linearlayout,
				R.id.kryptanium_profile_setting_username_linearlayout,
				R.id.kryptanium_profile_setting_nickname_linearlayout,
				R.id.kryptanium_profile_setting_banner_layout,
				R.id.kryptanium_profile_setting_bio_layout, };
		config.titleBarConfig = new TitleBarHelper.TitleBarConfig();
		config.titleBarConfig.showBack = true;
		config.titleBarConfig.title = context.getString(R.string.kt_setting);
		// Notification ids this page listens for; onNotification maps each one to a single
		// refreshItem case.
		config.eventIds = new int[] { 4010, 4019, 4015, 4016, 4006, 4007,
				4018, 4012, 4017, };
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Visibility is decided before show(), so the page is first displayed with its rows
		// already hidden or revealed.
		bindViews(view, true);
		super.show();
	}

	/**
	 * Redraws one row from the cached login user. Ids 0 to 8 are username, nickname, bio,
	 * password, gender, avatar, banner, phone and email; any other id does nothing. It returns
	 * early when logged out, because every case dereferences getLoginUser().
	 */
	public void refreshItem(int id) {
		if (LoginManager.isLoggedIn() == false) {
			return;
		}
		switch (id) {
		case 0: {
			if (this.usernameView != null) {
				String username = null;
				// An empty username falls back to loginName; for example, username "" with
				// loginName "abc" shows "abc".
				if (!TextUtils.isEmpty(LoginManager.getLoginUser().username)) {
					username = LoginManager.getLoginUser().username;
				} else {
					username = LoginManager.getLoginUser().loginName;
				}
				this.usernameView.setText(username);
			}

			// Once a username is set, the edit icon is hidden and editing is switched off. Nothing
			// here turns editing back on.
			if (usernameIcon != null && !TextUtils.isEmpty(LoginManager.getLoginUser().username)) {
				usernameIcon.setVisibility(View.GONE);
				usernameEditable = false;
			}

			break;
		}
		case 1: {
			// Rows are looked up in contentView, so this only works after the view exists, as it
			// does when called from bindViews or from notifications.
			TextView nicknameView = (TextView) this.contentView
					.findViewById(R.id.kryptanium_profile_setting_nickname);
			nicknameView.setText(LoginManager.getLoginUser().nickname);
			break;
		}
		case 2: {
			TextView bioTextView = (TextView) this.contentView
					.findViewById(R.id.kryptanium_profile_setting_bio);
			if (TextUtils.isEmpty(LoginManager.getLoginUser().bio)) {
				bioTextView.setText(R.string.kt_not_setting);
			} else {
				bioTextView.setText(LoginManager.getLoginUser().bio);
			}
			break;
		}
		case 3: {
			TextView passText = (TextView) this.contentView
					.findViewById(R.id.kryptanium_profile_setting_pass_status);
			// The status text depends only on passwordFlag > 0: change password if set, not bound
			// otherwise.
			if (hasPasswordSet()) {
				passText.setText(this.context.getString(R.string.kt_change_password));
			} else {
				passText.setText(this.context.getString(R.string.kt_not_binding));
			}
			break;
		}
		case 4: {
			UserInfo2 info = LoginManager.getLoginUser();
			TextView tv_gender = (TextView) this.contentView
					.findViewById(R.id.kryptanium_profile_setting_gender);
			// strID first holds the gender code, then is replaced by a string resource. Codes 1
			// and 2 give male and female; any other value, such as 0, shows not set.
			int strID = info.gender;
			switch (strID) {
			case 1:
				strID = R.string.kt_male;
				break;
			case 2:
				strID = R.string.kt_female;
				break;
			default:
				strID = R.string.kt_not_setting;
				break;
			}
			tv_gender.setText(strID);
		}
			break;
		case 5: {
			UserInfo2 info = LoginManager.getLoginUser();
			ImageView iconView = (ImageView) this.contentView.findViewById(R.id.kt_item_avatar);
			// A decoded bitmap wins. Without one, the default head image is set only when there is
			// no avatar URL, so a URL with no bitmap leaves the view as it was.
			Bitmap icon = info.getAvatarBitmap();
			if (icon != null) {
				iconView.setImageBitmap(icon);
			} else {
				if (TextUtils.isEmpty(info.avatarUrl))
					iconView.setImageResource(R.drawable.kryptanium_default_icon_head);
			}
		}
			break;
		case 6:{
			UserInfo2 info = LoginManager.getLoginUser();
			ImageView iconView= (ImageView) this.contentView.findViewById(R.id.kryptanium_profile_setting_banner_image);
			TextView tNotSet = (TextView) this.contentView.findViewById(R.id.kryptanium_profile_setting_banner_not_set_text);	
			if(TextUtils.isEmpty(info.bannerUrl)){
				iconView.setVisibility(View.GONE);
				tNotSet.setVisibility(View.VISIBLE);
			}else{
				iconView.setVisibility(View.VISIBLE);
				tNotSet.setVisibility(View.GONE);
				// The banner is fetched asynchronously at the topic image size, with this page as
				// the callback; the result arrives in onBitmapLoaded.
				String url = AppUtils.buildImageUrl(info.bannerUrl, AppConfig.topicImageWidth, AppConfig.topicImageHeight);
				ImageCacheManager.getNormalImageCache().loadAsync(url, this);
			}
			break;
		}
		case 7:{
			View contentView = this.contentView;
			TextView phoneStatus = (TextView) contentView
					.findViewById(R.id.kryptanium_settings_phonebinding_status);
			UserInfo2 info = LoginManager.getLoginUser();
			View phoneBindingContainer = contentView.findViewById(R.id.kryptanium_settings_phonebinding_container);

			// A bound phone number is shown in the hint color and reveals the password row. The
			// phone row's click handler and clickability are then removed, so binding cannot be
			// started again from this row.
			if (!TextUtils.isEmpty(info.phoneNumber)) {
				passLayout.setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.kryptanium_settings_phonebinding_tip).setVisibility(
						View.GONE);
				phoneStatus.setText(info.phoneNumber);
				phoneStatus.setTextColor(SdkCore.getCurrentContext()
						.getResources().getColor(
								R.color.kt_theme_hint_textcolor));
				phoneBindingContainer.setOnClickListener(null);
				phoneBindingContainer.setClickable(false);
			} else {
				contentView.findViewById(R.id.kryptanium_settings_phonebinding_tip).setVisibility(
						View.VISIBLE);
				phoneStatus.setText(this.context.getString(R.string.kt_not_binding));
			}
			
			// This case can reveal passLayout, so the password row's text is redrawn along with
			// it.
			refreshItem(3);
			break;
		}
		case 8:

			View contentView = this.contentView;
			// Stored in the field so bindViews can hide it later, in its region and feature
			// checks.
			sendEmailLayout = contentView
					.findViewById(R.id.kryptanium_profile_setting_send_email_linearlayout);
			TextView emailStatus = (TextView) contentView
					.findViewById(R.id.kryptanium_profile_setting_email_status);
			boolean emailVerified = LoginManager.getLoginUser().emailVerified;
			
			if (emailVerified) {
				sendEmailLayout.setVisibility(View.GONE);
			}

			String postfix = " (" + SdkCore.getCurrentContext().getString(R.string.kt_email_unverified) + ")";
			if (!TextUtils.isEmpty(LoginManager.getLoginUser().email)) {

				// With an email bound, the password row shows and the new-message marker hides.
				// The row also stops being clickable, and an unverified address gets red text plus
				// the resend row.
				passLayout.setVisibility(View.VISIBLE);

				contentView.findViewById(R.id.kt_newmsg).setVisibility(View.GONE);
				
				if (!emailVerified)
					{
					emailStatus.setTextColor(Color.parseColor("#EA0000"));
					sendEmailLayout.setVisibility(View.VISIBLE);
					}
				
				emailStatus.setText(emailVerified ? LoginManager.getLoginUser().email : LoginManager.getLoginUser().email + postfix);
				TextView emailMsg = (TextView) contentView
						.findViewById(R.id.kryptanium_profile_setting_email);
				emailMsg.setText(this.context.getString(R.string.kt_bind_email));
				contentView.findViewById(R.id.kryptanium_profile_setting_email_linearlayout)
						.setClickable(false);
				
			} else {
				// With no email bound, the marker shows, the resend row hides and the status reads
				// not bound.
				contentView.findViewById(R.id.kt_newmsg).setVisibility(View.VISIBLE);
				sendEmailLayout.setVisibility(View.GONE);
				emailStatus.setText(this.context.getString(R.string.kt_not_binding));
				TextView emailMsg = (TextView) contentView
						.findViewById(R.id.kryptanium_profile_setting_email);
				if (Tools.getLoginType() != null) {
					emailMsg.setText(this.context.getString(R.string.kt_bind_email));
				} else {
					emailMsg.setText(this.context.getString(R.string.kt_bind_email));
				}
			}
			
			break;
		}
	}

	@Override
	public void onBitmapLoaded(String oriurl, Bitmap bitmap) {
		String imgUrl = LoginManager.getLoginUser().bannerUrl;
		if (oriurl.startsWith(imgUrl)) {
			ImageView iconView = (ImageView) this.contentView.findViewById(R.id.kryptanium_profile_setting_banner_image);
			if(null != bitmap){
				iconView.setImageBitmap(bitmap);
			}

		}
		
	}

	/**
	 * The first view passed in is kept as rootView; later calls do not replace it.
	 */
	public void bindViews(View view, boolean init) {
		if (rootView == null) {
			rootView = view;
		}

		View logoutButton = view.findViewById(R.id.kryptanium_profile_button_logout);
		passLayout = view.findViewById(R.id.kryptanium_profile_setting_pass_linearlayout);
		// When an email is bound but there is neither a phone number nor a password, the password
		// row is hidden.
		if (!TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
			if (!isPhoneBound() && !hasPasswordSet()) {
				passLayout.setVisibility(View.GONE);
			}
		}
		snsSyncContainer = view.findViewById(R.id.kryptanium_setting_snssync_container);
		// When email binding is switched off and the user has no email, phone or password, the SNS
		// sync row is hidden.
		if (!FeatureFlags.emailBindingEnabled) {
			if (TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
				if (!isPhoneBound() && !hasPasswordSet()) {
					snsSyncContainer.setVisibility(View.GONE);
				}
			}
		}

		view.findViewById(R.id.kt_version).setVisibility(View.VISIBLE);
		TextView kt_versionTextView = ((TextView) view.findViewById(R.id.kt_version));
		kt_versionTextView.setText(AppUtils.formatString(
				context.getString(R.string.kt_community_version),
				AppConfig.getSdkVersion(context)));

		// The logo and the powered-by line share one visibility, decided by SdkConfig feature 6.
		int vi = SdkConfig.isFeatureEnabled(6) ? View.VISIBLE
				: View.GONE;
		view.findViewById(R.id.kt_logo).setVisibility(vi);
		view.findViewById(R.id.kt_powered_by).setVisibility(vi);

		refreshItem(1);
		refreshItem(2);

		UserInfo2 userinfo = LoginManager.getLoginUser();
		View username_layout = view
				.findViewById(R.id.kryptanium_profile_setting_username_linearlayout);
		usernameIcon = view.findViewById(R.id.kryptanium_profile_setting_username_icon);
		if (username_layout != null) {

			// Editing requires either no loginName, or a loginName with usernameState 1. It also
			// needs the FeatureFlags2 flag and SSO off. For example, loginName "x" with
			// usernameState 0 stays read-only whatever the flags say.
			if (!TextUtils.isEmpty(userinfo.loginName)) {
				if (LoginManager.getLoginUser().usernameState == 1) {
					usernameEditable = true;
				}
			} else {
				usernameEditable = true;
			}

			usernameEditable = usernameEditable && FeatureFlags2.isEnabled(16777216L) && !LoginManager.isSsoEnabled();
			usernameIcon.setVisibility(usernameEditable ? View.VISIBLE : View.GONE);

			usernameView = (TextView) view
					.findViewById(R.id.kryptanium_profile_setting_username);
			if (usernameView != null) {
				String username = null;
				if (!TextUtils.isEmpty(LoginManager.getLoginUser().username)) {
					username = LoginManager.getLoginUser().username;
				} else {
					username = LoginManager.getLoginUser().loginName;
				}
				usernameView.setText(username);
				// A read-only username is drawn in the hint color.
				if (!usernameEditable) {
					usernameView.setTextColor(SdkCore.getCurrentContext()
							.getResources().getColor(R.color.kt_theme_hint_textcolor));
				}
			}
		}
		
		// Clicking the resend-email link reaches onPrivacyLinkClick through linkClickListener.
		KTLinkableTextView sendEmailView = (KTLinkableTextView) view.findViewById(R.id.kryptanium_profile_setting_send_email);
		String str = SdkCore.getCurrentContext().getString(R.string.kt_resend_email);
		sendEmailView.setLinkableText(SdkCore.getCurrentContext().getString(R.string.kt_resend_email));
		sendEmailView.linkClickListener = this;
		sendEmailView.setLinkText(str);
		
		// refreshItem(8) must run before the region checks below, because it assigns
		// sendEmailLayout. Case 0 runs after the editability logic above, so it can still switch
		// editing off.
		refreshItem(4);
		refreshItem(3);
		refreshItem(8);
		refreshItem(7);
		refreshItem(5);
		refreshItem(6);
		refreshItem(0);

		CheckBox blockCheckBox = (CheckBox) view
				.findViewById(R.id.kryptanium_profile_setting_block_chat);
		// The listener is attached before setChecked. So restoring a checked state here calls
		// onCheckedChanged, which sends a modifyProfile request.
		blockCheckBox.setOnCheckedChangeListener(this);
		blockCheckBox.setChecked(LoginManager.getLoginUser().blockChat == 1);
		// Under SSO, logout is hidden and the password row shows only when a password is set,
		// overriding the choices made above.
		if (LoginManager.isSsoEnabled()) {
			logoutButton.setVisibility(View.GONE);
			passLayout.setVisibility(LoginManager.getLoginUser().passwordFlag > 0 ? View.VISIBLE
					: View.GONE);
		}

		privacySubtitle = view
				.findViewById(R.id.kryptanium_profile_setting_privacy_subtitle);
		privacyLayout = view
				.findViewById(R.id.kryptanium_profile_setting_privacy_linearlayout);
		blockLayout = view.findViewById(R.id.kryptanium_profile_setting_block_linearlayout);

		// The privacy rows are shown early when FeatureFlags.ready is true. The check near the end
		// of this method repeats that decision and also covers the block row.
		if (FeatureFlags.ready) {
			privacySubtitle.setVisibility(View.VISIBLE);
			privacyLayout.setVisibility(View.VISIBLE);
		}

		if (!FeatureFlags2.isEnabled(8388608L)) {
			view.findViewById(R.id.kryptanium_profile_setting_privacypolicy_layout)
					.setVisibility(View.GONE);
		}

		emailLayout = view.findViewById(R.id.kryptanium_profile_setting_email_linearlayout);

		phoneBindingContainer = view
				.findViewById(R.id.kryptanium_settings_phonebinding_container);
		// region code 0 binds by phone number, every other region by email
		boolean isChina = RegionSettings.getRegionCode() == 0;
		if (isChina) {
			emailLayout.setVisibility(View.GONE);
			if(null != sendEmailLayout){
				sendEmailLayout.setVisibility(View.GONE);
			}
		} else {
			phoneBindingContainer.setVisibility(View.GONE);

		}
		
		// With email binding disabled, the email, resend and phone rows are all hidden, whatever
		// the region.
		if (!FeatureFlags.emailBindingEnabled) {

			emailLayout.setVisibility(View.GONE);
			if(null != sendEmailLayout){
				sendEmailLayout.setVisibility(View.GONE);
			}
			phoneBindingContainer.setVisibility(View.GONE);
		}

		if (!FeatureFlags.ready) {
			
			privacySubtitle.setVisibility(View.GONE);
			privacyLayout.setVisibility(View.GONE);
			blockLayout.setVisibility(View.GONE);
		} else {
			
			privacySubtitle.setVisibility(View.VISIBLE);
			privacyLayout.setVisibility(View.VISIBLE);
			blockLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPrivacyLinkClick(View view, String link) {
		if (!TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
			EmailVerifyPage rp = new EmailVerifyPage(SdkCore.getCurrentContext(), null, null);
			super.openPage(SdkCore.getCurrentContext(), rp);
		}
		
	}

	@Override
	public void loadMessages(Context context) {
		// Only the password row is redrawn when messages load.
		super.loadMessages(context);
		refreshItem(3);
	}

	public boolean isPhoneBound() {
		return !TextUtils.isEmpty(LoginManager.getLoginUser().phoneNumber);
	}

	/**
	 * A passwordFlag above zero counts as set; zero or a negative value does not.
	 */
	public boolean hasPasswordSet() {
		return LoginManager.getLoginUser().passwordFlag > 0;
	}

	@Override
	public List<Integer> getPassThroughIds() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		int[] ids = super.getPageConfig().clickIds;
		for (int id : ids) {
			list.add(id);
		}
		list.remove(Integer.valueOf(R.id.kryptanium_profile_button_logout));
		return list;
	}

	public void setGender(int value) {
		super.showLoading();

		// The change is built on a copy with avatarUrl nulled, so the cached user stays as it is.
		// The gender row is redrawn only on notification 4019, not here.
		UserInfo2 userInfo = LoginManager.getLoginUser().copy();
		userInfo.avatarUrl = null;
		userInfo.gender = value;
		requestId = UserApi.modifyProfile(userInfo, null, null, this);
		super.addRequestTag(requestId);
	}

	@Override
	public void onResult(Request request, boolean success, Object obj,
			Object error) {
		// The loading indicator is hidden for every result, including tags this method does not
		// match.
		super.hideLoading();
		if (request.tag == requestId) {
			// A gender change that fails is logged and its description shown as a toast; a
			// successful one needs no action here.
			if (!success) {
				KTError err = (KTError) error;
				Logger.debug("YpSettingsPage",
						"setEvent.netUserAccountModifyprofile failed, errorCode = "
								+ err.code);
				AppUtils.showToast(err.description);
			}
		} else if (request.tag == blockChatRequestId) {
			// On success, only blockChat is copied from the returned user into the cached one,
			// which is then saved; a failure is shown through PageUtils.
			if (success) {
				UserInfo2 newUser = (UserInfo2) obj;
				UserInfo2 currentUser = LoginManager.getLoginUser();
				if (currentUser != null) {
					currentUser.blockChat = newUser.blockChat;
					LoginManager.saveCurrentUser(this.context);
				}
			} else {
				PageUtils.showKTError(error);
			}
		}
	}

	@Override
	public void onViewClick(View view) {
		int id = view.getId();
		// The cast assumes the page's context is an Activity; the logout confirmation dialogs need
		// it.
		Activity ac = (Activity) this.context;

		LoginManager.getLoginUser();

		if (id == R.id.kryptanium_profile_setting_head_image_linearlayout) {
			PageUtils.openPhotoPicker(this.context, this);
		} else if (id == R.id.kryptanium_profile_setting_banner_layout) {
			PageUtils.openCoverPicker(this.context, this);
		} else if (id == R.id.kryptanium_profile_setting_pass_linearlayout) {
			Intent intent = new Intent();
			// The password editor (type 0) opens only when a password is set; otherwise the click
			// does nothing.
			if (hasPasswordSet()) {
				intent.putExtra("type", 0);
				ChangeUserInfoPage rp = new ChangeUserInfoPage(
						SdkCore.getCurrentContext(), intent, null);
				super.openPage(SdkCore.getCurrentContext(), rp);
			}
		} else if (id == R.id.kryptanium_profile_setting_email_linearlayout) {
			// The email editor (type 2) opens only when no email is bound, with this page passed
			// as originController.
			if (TextUtils.isEmpty(LoginManager.getLoginUser().email)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("originController", this);
				Intent intent = new Intent();
				intent.putExtra("type", 2);
				ChangeUserInfoPage rpage = new ChangeUserInfoPage(
						SdkCore.getCurrentContext(), intent, map);
				super.openPage(SdkCore.getCurrentContext(), rpage);
			}
		} else if (id == R.id.kryptanium_settings_phonebinding_container) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("originController", this);
			PhoneNumberInputPage page = new PhoneNumberInputPage(context, null, map);
			super.openPage(context, page);
		} else if (id == R.id.kryptanium_profile_button_logout) {
			// The user is refreshed first, and logout may then be interrupted by a prompt. An
			// international user with no email gets the email prompt, and a domestic user with no
			// phone number gets the phone prompt, both only when email binding is enabled. Anyone
			// else logs out at once; for example, an international user with an email but no phone
			// number.
			boolean international = RegionSettings.isInternational();
			LoginManager.getLoginUser().refresh();
			boolean showEmailInputPage = TextUtils
					.isEmpty(LoginManager.getLoginUser().email);
			showEmailInputPage &= true;
			boolean showPhoneInputPage = !isPhoneBound();
			showPhoneInputPage &= true;

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("originController", this);

			if (international && showEmailInputPage
					&& FeatureFlags.emailBindingEnabled) {

				ConfirmDialog promotDialog = new ConfirmDialog(ac,
						R.layout.kryptanium_dialog);
				promotDialog.setMessage(ac
						.getString(R.string.kt_warning_complete_email));
				promotDialog.setPositiveButton(
						ac.getString(R.string.kt_confirm_yes), this);
				promotDialog.setNegativeButton(ac.getString(R.string.kt_confirm_to_logout),
						this);
				promotDialog.show();

			} else if (!international && showPhoneInputPage
					&& FeatureFlags.emailBindingEnabled) {

				ConfirmDialog promotDialog = new ConfirmDialog(ac,
						R.layout.kryptanium_dialog);
				promotDialog.setMessage(ac
						.getString(R.string.kt_warning_complete_phonenumber));
				promotDialog.setPositiveButton(
						ac.getString(R.string.kt_confirm_yes), this);
				promotDialog.setNegativeButton(ac.getString(R.string.kt_confirm_to_logout),
						this);
				promotDialog.show();

			} else {
				logout();
			}

		} else if (id == R.id.kryptanium_profile_setting_gender_layout) {
			showGenderMenu();
		} else if (id == R.id.kryptanium_profile_setting_privacypolicy_layout) {
			// The terms agreement request is registered with the page, like the profile requests.
			int requestId = PageUtils.showTermsAgreement(this.context, this);
			super.addRequestTag(requestId);
		} else if (id == R.id.kryptanium_profile_setting_username_linearlayout) {
			if (usernameEditable) {
				Intent intent = new Intent();
				intent.putExtra("type", 4);
				ChangeUserInfoPage rp = new ChangeUserInfoPage(
						SdkCore.getCurrentContext(), intent, null);
				super.openPage(SdkCore.getCurrentContext(), rp);
			}
		} else if (id == R.id.kryptanium_profile_setting_nickname_linearlayout) {
			// The nickname editor opens only while the stored preference is false or missing.
			boolean isNickNameEnable = Persistence.getPreferences(context)
					.getBoolean("kt_set_nickname_enable", false);
			if (!isNickNameEnable) {
				Intent intent = new Intent();
				intent.putExtra("type", 1);
				ChangeUserInfoPage rp = new ChangeUserInfoPage(
						SdkCore.getCurrentContext(), intent, null);
				super.openPage(SdkCore.getCurrentContext(), rp);
			}
		} else if (id == R.id.kryptanium_profile_setting_bio_layout) {
			Intent intent = new Intent();
			intent.putExtra("type", 5);
			ChangeUserInfoPage rp = new ChangeUserInfoPage(
					SdkCore.getCurrentContext(), intent, null);
			super.openPage(SdkCore.getCurrentContext(), rp);
		} else if (id == R.id.kryptanium_profile_setting_privacy_linearlayout) {
			BlockedUsersPage rp = new BlockedUsersPage(context, null, null);
			super.openPage(context, rp);
		}
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// The positive button opens the email editor for international users and phone input
		// otherwise. The negative button logs out, and any other button is ignored.
		switch (arg1) {
		case DialogInterface.BUTTON_POSITIVE:
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("originController", this);
			if (RegionSettings.isInternational()) {
				Intent intent = new Intent();
				intent.putExtra("type", 2);
				ChangeUserInfoPage rpage = new ChangeUserInfoPage(context,
						intent, map);
				super.openPage(context, rpage);
			} else {
				PhoneNumberInputPage page = new PhoneNumberInputPage(context, null, map);
				super.openPage(context, page);
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			logout();
			break;
		}
	}

	public void logout() {
		// After logging out, the page animates and notification flag 4 is cleared. The last email
		// sending time is reset to 0.
		LoginManager.logout();
		super.animateIn(context);
		NotificationManager.setFlag(4, false);
		AppSettings.lastEmailSendingTime = 0;
	}

	public void showGenderMenu() {
		// The menu opens only when it is not already showing and login is confirmed. Offsetting by
		// the anchor's width, with TOP|RIGHT gravity, places it at the row's right edge.
		if (!this.menuShowing
				&& PageUtils.requireLoginWithIntent(this, null)) {
			PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();
			params.menuResId = R.menu.kryptanium_menu_gender;
			params.anchorView = this.contentView
					.findViewById(R.id.kryptanium_profile_setting_gender_layout);
			params.offsetX = params.anchorView.getWidth();
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.styleConfig = this;

			super.showPopupMenu(params);
		}
	}

	@Override
	public void onItemSelected(MenuDialog menuDialog, MenuItem item) {
		int id = item.getItemId();
		// Only the male item maps to 1; any other selected item maps to 2.
		int gender = (id == R.id.kryptanium_menuitem_gender_male) ? 1 : 2;
		setGender(gender);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.kryptanium_profile_setting_block_chat) {
			// Unlike setGender, this changes the cached user directly before the request is sent.
			UserInfo2 user = LoginManager.getLoginUser();
			user.blockChat = isChecked ? 1 : 0;
			blockChatRequestId = UserApi.modifyProfile(user, null, null, this);
			super.addRequestTag(blockChatRequestId);
		}
	}

	@Override
	public void onNotification(Notification notification) {
		// Ids 4010, 4012 and 4017 also set the NetLog tag to the profile path before redrawing
		// their row.
		if (notification.matchesId(4010)) {
			NetLog.setLogTag(UserApi.getProfilePath());
			refreshItem(8);
		} else if (notification.matchesId(4015)) {
			refreshItem(1);
		} else if (notification.matchesId(4016)) {
			refreshItem(2);
		} else if (notification.matchesId(4018)) {
			refreshItem(3);
		} else if (notification.matchesId(4019)) {
			refreshItem(4);
		} else if (notification.matchesId(4006)) {
			refreshItem(5);
		} else if (notification.matchesId(4007)) {
			refreshItem(6);
		} else if (notification.matchesId(4012)) {
			NetLog.setLogTag(UserApi.getProfilePath());
			refreshItem(7);
		} else if(notification.matchesId(4017)){
			NetLog.setLogTag(UserApi.getProfilePath());
			refreshItem(0);
		}
	}

}
