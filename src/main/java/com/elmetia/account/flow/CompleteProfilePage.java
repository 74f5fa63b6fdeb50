/*
 * Lets a user set gender, nickname and avatar, sends them with UserApi.modifyProfile and, on
 * success, stores the returned user and finishes login with the LoginRequest taken from the
 * "login_settings" parameter. onViewCreated fills the form from the logged-in user and ties the
 * done button to a nickname validator, while onViewClick handles the done, gender and avatar taps.
 * The gender and avatarBitmap fields are written by the popup menu and photo selector callbacks
 * and read by the done handler. onResult closes the loading state that the done handler opened.
 */
package com.elmetia.account.flow;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.user.api.UserApi;
import com.elmetia.avatar.AvatarLoader;
import com.elmetia.cache.Request;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AppConfig;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.PopupMenuHelper;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.album.ImageCropper;
import com.elmetia.album.PhotoSelector;
import com.elmetia.model.ImageItem;
import com.elmetia.model.UserInfo2;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.af.image.BitmapCallback;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.form.FieldValidator;
import com.elmetia.form.FormValidator;
import com.elmetia.form.LengthRule;
import com.elmetia.form.RuleFactory;
import com.elmetia.widget.menu.MenuDialog;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class CompleteProfilePage extends BasePage {

    /**
     * Handed to LoginManager.completeLogin in onResult; it is never null after the constructor,
     * since null params or a missing key fall back to a new LoginRequest.
     */
    public LoginRequest loginSettings;
    /**
     * Stays 0 until loaded or chosen; the menu stores 1 for the male item and 2 for any other
     * item, and updateGenderText shows a label only for 1 or 2.
     */
    public int gender = 0;
    /**
     * Set only by the photo selector callback; while it is null the done handler sends no avatar
     * bytes, so a loaded or default avatar is never uploaded.
     */
    public Bitmap avatarBitmap;

    public CompleteProfilePage(Context context, Intent intent, HashMap<String, Object> params) {
        super(context, intent, params);

        // With null params the lookup is skipped and the default below applies.
        if (params != null) {
            loginSettings = (LoginRequest) params.get("login_settings");
        }

        if (loginSettings == null) {
            loginSettings = new LoginRequest();
        }
    }

    @Override
    public void configurePage(PageConfig conf) {
        super.configurePage(conf);

        conf.layoutResId = R.layout.kryptanium_complete_user_profile;

        conf.pageId = "complete_profile";

        // Taps on these views are delivered to onViewClick.
        conf.clickIds = new int[]{
                R.id.kryptanium_complete_userprofile_done,
                R.id.kryptanium_complete_userprofile_gender,
                R.id.kryptanium_complete_userprofile_avatar,
                R.id.kryptanium_complete_userprofile_username,
                R.id.kryptanium_complete_userprofile_birthday};

        conf.titleBarConfig = new TitleBarHelper.TitleBarConfig();

        conf.hideCloseButton = true;
        conf.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_complete_user_profile);
    }

    @Override
    public void onViewClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.kryptanium_complete_userprofile_done) {
            // The nickname is read at tap time; the validator built in onViewCreated only governs
            // the done button.
            String nickname = ((EditText)rootView.findViewById(R.id.kryptanium_complete_userprofile_nickname)).getText().toString();

            UserInfo2 userInfo =  new UserInfo2();
            userInfo.gender = gender;
            userInfo.nickname = nickname;

            // Avatar bytes go out as JPEG only when a photo was picked on this page.
            byte[] avatar = null;
            if (avatarBitmap != null) {
                avatar = ImageUtil.toJpegBytes(avatarBitmap);
            }

            // The loading indicator stays up until onResult, and the tag returned by modifyProfile
            // is kept with the page's requests.
            this.showLoading();
            this.addRequestTag(UserApi.modifyProfile(userInfo,avatar, null,this));

        } else if (viewId == R.id.kryptanium_complete_userprofile_gender) {


            PopupMenuHelper.MenuParams params = new PopupMenuHelper.MenuParams();

            params.menuResId = R.menu.kryptanium_menu_gender;
            params.anchorView = v;
            // The selection listener goes in the styleConfig field; a pick updates gender and its
            // label at once, but nothing is sent until done is tapped.
            params.styleConfig = new MenuDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuDialog dialog, MenuItem item) {
                    int id = item.getItemId();

                    // Any item other than the male one maps to 2.
                    if (id == R.id.kryptanium_menuitem_gender_male) {
                        gender = 1;
                    } else {
                        gender = 2;
                    }

                    updateGenderText();
                }
            };

            this.showPopupMenu(params);

        } else if (viewId == R.id.kryptanium_complete_userprofile_avatar) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The selector reports through a Handler on the main looper, so the callback may touch
            // views; msg.obj is cast to a list of ImageItem and only its first element is used.
            params.put("photoRequestListener", new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    ArrayList<ImageItem>  items = (ArrayList<ImageItem>) msg.obj;

                    if (items != null) {
                        avatarBitmap = items.get(0).bitmap;
                        showAvatar(items.get(0).bitmap, false);
                    }

                    // Returning false lets the Handler's own handleMessage run as well, as
                    // Handler.Callback defines.
                    return false;
                }
            }));

            ImageCropper.CropOptions options = new ImageCropper.CropOptions();
            options.sampleSize = 1;
            params.put("options", options);

            this.openPage(context, new PhotoSelector(SdkCore.getCurrentContext(), null, params));
        }
    }

    /**
     * Reads the shared gender field; any value other than 1 or 2, such as the initial 0, leaves
     * the current text unchanged.
     */
    public void updateGenderText() {
        TextView genderText = (TextView)rootView.findViewById(R.id.kryptanium_complete_userprofile_gender);
        if (gender == 1) {
            genderText.setText(R.string.kt_male);
        } else if (gender == 2) {
            genderText.setText(R.string.kt_female);
        }
    }

    /**
     * A null bitmap keeps the current image but the camera icon visibility is still applied; true
     * is passed only where the default drawable is shown.
     */
    public void showAvatar(Bitmap bmp, boolean showCameraIcon) {

        ImageView avatarView = (ImageView)rootView.findViewById(R.id.kryptanium_complete_userprofile_avatar);
        if (bmp != null) {
            avatarView.setImageBitmap(bmp);
        }

        View cameraIcon = rootView.findViewById(R.id.kt_camera);
        cameraIcon.setVisibility(showCameraIcon ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(Context context, View rootView) {

        super.onViewCreated(context, rootView);

        // The done button is tied to the nickname field, which must be non-empty and between 1 and
        // 128 characters long.
        FormValidator sendButtonHelper = new FormValidator(rootView.findViewById(R.id.kryptanium_complete_userprofile_done));
        FieldValidator nickname = new FieldValidator((TextView) rootView.findViewById(R.id.kryptanium_complete_userprofile_nickname));
        nickname.addRule(RuleFactory.notEmptyRule());
        nickname.addRule(new LengthRule(1, 128));
        sendButtonHelper.addField(nickname);
        TextView username = (TextView) this.rootView.findViewById(R.id.kryptanium_complete_userprofile_username);
        // Calls getLoginUser() before the isLoggedIn check below, so this line requires a login
        // user to exist.
        username.setText(SdkCore.getCurrentContext().getString(R.string.kt_field_username) + LoginManager.getLoginUser().username);
        sendButtonHelper.refreshState();

        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.kt_iconsize_large);

        // Avatar sources in order: the user's cached bitmap, then the avatar URL sized to
        // AppConfig.smallIconSize on both sides, then the default drawable at kt_iconsize_large
        // with the camera icon shown.
        if (LoginManager.isLoggedIn()) {
            gender = LoginManager.getLoginUser().gender;
            updateGenderText();

            if (!TextUtils.isEmpty(LoginManager.getLoginUser().nickname)) {
                ((TextView) this.rootView.findViewById(R.id.kryptanium_complete_userprofile_nickname)).setText(LoginManager.getLoginUser().nickname);
            }

            if (LoginManager.getLoginUser().getAvatarBitmap() != null) {
                showAvatar(LoginManager.getLoginUser().getAvatarBitmap(), false);
            } else if (!TextUtils.isEmpty(LoginManager.getLoginUser().getAvatarUrl())) {
                String avatarURl = null;
                avatarURl = TextUtils.isEmpty(LoginManager.getLoginUser().getAvatarUrl()) ? null : AppUtils.buildImageUrl(LoginManager.getLoginUser().getAvatarUrl(), AppConfig.smallIconSize, AppConfig.smallIconSize);
                // The loaded bitmap is only displayed, not stored in avatarBitmap, so done does
                // not upload it.
                AvatarLoader.loadBitmap(this.context, avatarURl, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(String imageUrl, Bitmap bitmap) {
                        showAvatar(bitmap, false);
                    }
                }, false);
            } else {
                Bitmap defaultAvatar = ImageUtil.drawableToBitmap(SdkCore.getCurrentContext(), R.drawable.kt_hot_text_bg, iconSize, iconSize);
                showAvatar(defaultAvatar, true);
            }
        } else {
            Bitmap defaultAvatar = ImageUtil.drawableToBitmap(SdkCore.getCurrentContext(), R.drawable.kt_hot_text_bg, iconSize, iconSize);
            showAvatar(defaultAvatar, true);
        }

        this.show();
    }

    @Override
    public void onResult(Request request, boolean success, Object data,Object exr) {
        // Runs for success and failure alike, pairing with showLoading in the done handler.
        this.hideLoading();
        if (success) {
            // data is cast to the updated UserInfo2 and becomes the login user before
            // completeLogin runs.
            LoginManager.setLoginUser((UserInfo2) data);
            LoginManager.completeLogin(context, loginSettings, this);
            animateIn(context);
        } else {
            // On failure exr is cast to KTError, its description is shown, and the page stays open
            // for another try.
            AppUtils.showToast(((KTError)exr).description);
        }
    }
}
