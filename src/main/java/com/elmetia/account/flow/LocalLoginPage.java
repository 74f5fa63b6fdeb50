/*
 * Lists the SSO accounts saved on the device. The user can pick one and go on to SecureVerifyPage,
 * or switch to LandingLoginPage for another account. The constructor fills the shared args map
 * with a default LoginRequest if needed and takes the account list from "userModels" or from
 * SsoManager. onViewCreated then shows one of three things: a single-account card, a selectable
 * list of LocalLoginAdapter items, or, with no accounts, LandingLoginPage while this page closes
 * itself. List items report taps through onItemAction, which keeps selectedUser and the login
 * button's enabled state in step. Notifications 4023 and 4024 reload the accounts and rebuild the
 * view.
 */
package com.elmetia.account.flow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.adapter.LocalLoginAdapter;
import com.elmetia.common.AppUtils;
import com.elmetia.context.AbstractItem;
import com.elmetia.context.AppConfig;
import com.elmetia.context.PostListAdapter;
import com.elmetia.context.SdkCore;
import com.elmetia.i.page.ActivityStarter;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.TitleBarHelper;
import com.elmetia.image.ImageLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.SsoManager;
import com.elmetia.model.Account;
import com.elmetia.notification.Notification;
import com.elmetia.notification.NotificationCenter;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.util.DeviceUtils;
import com.elmetia.util.ViewUtils;
import com.elmetia.af.image.ImageUtil;
import com.elmetia.widget.FlipperController;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalLoginPage extends BasePage implements ItemActionListener
{
    /**
     * Built only when there are two or more accounts. It stays null for the single-account card,
     * and onItemAction checks for that.
     */
    public PostListAdapter accountAdapter;
    /**
     * The account handed to SecureVerifyPage. It starts as the first account and is replaced or
     * cleared by onItemAction.
     */
    public Account         selectedUser;
    public ArrayList<Account> userModels;
    public ListView        accountList;
    public LoginRequest       loginSettings;
    /**
     * Static, so one loader is shared by all instances. initialize resets it to null.
     */
    public static ImageLoader    avatarLoader;
    /**
     * This same map is handed to SecureVerifyPage and LandingLoginPage, so entries added here
     * reach those pages.
     */
    HashMap<String, Object> loginArgs;
    
    public LocalLoginPage(Context context, Intent intent, HashMap<String, Object> argsMap) {
        super(context, intent, argsMap);
        loginArgs = argsMap;
        // A null argsMap is replaced by a new map, so the later put calls still work.
        if (loginArgs != null) {
            loginSettings = (LoginRequest) loginArgs.get("login_settings");
        } else {
            loginArgs = new HashMap<String, Object>();
        }

        if (loginSettings == null) {
            loginSettings = new LoginRequest();
        }
        // An explicit "userModels" entry takes priority over the stored accounts. The cast expects
        // an ArrayList<Account>.
        if (loginArgs.containsKey("userModels")) {
            userModels = (ArrayList<Account>) loginArgs.get("userModels");
        } else {
            userModels = SsoManager.loadAccounts(SdkCore.getCurrentContext(), true);
        }
        // Put back into the map so a defaulted LoginRequest also reaches the pages opened with
        // loginArgs.
        loginArgs.put("login_settings", loginSettings);
    }

    @Override
    public void configurePage(PageConfig configs) {
        super.configurePage(configs);
        configs.layoutResId = R.layout.kryptanium_login_with_local_info;
        configs.pageId = "localuser_login";
        configs.clickIds = new int[] { R.id.kryptanium_login_local_info_button,
                R.id.kryptanium_login_other_account_button };
        configs.titleBarConfig = new TitleBarHelper.TitleBarConfig();
        configs.titleBarConfig.title = SdkCore.getCurrentContext().getString(R.string.kt_login_to_elmetia);
        configs.titleBarConfig.hasLeftButton = true;
        // The back button shows only for cancelable requests. The status bar is translucent when
        // the request is not cancelable and flow is not 1.
        configs.titleBarConfig.showBack = loginSettings.cancelable;
        configs.listIds = new int[] { R.id.kryptanium_login_local_info_listview };
        // All three ids are handled in onNotification.
        configs.eventIds = new int[] { 4002, 4024, 4023 };
        configs.translucentStatusBar = !loginSettings.cancelable && loginSettings.flow != 1;
    }

    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.kryptanium_login_local_info_button) {
            // When offline, a toast is shown and nothing is added to loginArgs or opened.
            if (!DeviceUtils.isNetworkAvailable(SdkCore.getCurrentContext())) {
                AppUtils.showToastById(R.string.kt_network_unavailable);
                return;
            }

            // The selected account and settings are written into the shared map just before it is
            // handed to SecureVerifyPage.
            loginArgs.put("login_usermodel", selectedUser);
            loginArgs.put("login_settings", loginSettings);

            SecureVerifyPage secureVerifyPage = new SecureVerifyPage(context, null, loginArgs);
            super.openPage(context, secureVerifyPage);
        } else if (id == R.id.kryptanium_login_other_account_button) {

            LandingLoginPage loginPage = new LandingLoginPage(
                    SdkCore.getCurrentContext(), null, loginArgs);
            super.openPage(context, loginPage);
        }
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        accountList = (ListView) this.contentView
                .findViewById(R.id.kryptanium_login_local_info_listview);

        ArrayList<AbstractItem> listItems = null;
        // Only the first item is built in the selected state (i == 0), matching selectedUser set
        // to the first account.
        if (userModels != null && !userModels.isEmpty()) {
            listItems = new ArrayList<AbstractItem>();
            selectedUser = userModels.get(0);
            for (int i = 0; i < userModels.size(); i++) {
                LocalLoginAdapter adaptor = new LocalLoginAdapter(this, userModels.get(i), i == 0);
                listItems.add(adaptor);
            }
        }

        // listItems is null only when userModels is null or empty. In that case LandingLoginPage
        // opens and this page is never shown.
        if (listItems == null) {
            LandingLoginPage loginPage = new LandingLoginPage(
                    SdkCore.getCurrentContext(), null, loginArgs);
            super.openPage(this.context, loginPage);

            // close myself
            super.animateOut(this.context);
        } else {
            // Do not show list if only one account
            if (listItems.size() == 1) {
                // With exactly one account, the multi-account container is hidden and the
                // one-account card is shown in its place.
                Account account = userModels.get(0);
                selectedUser = account;
                this.contentView.findViewById(R.id.kryptanium_login_local_info_multiple_account)
                        .setVisibility(View.GONE);
                this.contentView.findViewById(R.id.kryptanium_login_local_info_one_account)
                        .setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) this.contentView
                        .findViewById(R.id.kryptanium_login_local_info_one_account_iv);
                avatarLoader = new ImageLoader(imageView, ImageCacheManager
                        .getThumbnailCache()) {

                    // Each loaded avatar gets a 1 dp border in the fixed colour. A null bitmap is
                    // passed on unchanged.
                    @Override
                    public void onImageLoaded(View view, Bitmap bitmap,
                                                      String url) {
                        if (bitmap != null) {
                            bitmap = ImageUtil
                                    .addBorder(
                                            bitmap,
                                            ViewUtils
                                                    .dpToPx(LocalLoginPage.this.context, 1f),
                                            -15290837);
                        }
                        super.onImageLoaded(view, bitmap, url);
                    }

                };
                avatarLoader.setDefaultImage(R.drawable.kryptanium_default_icon_head);
                if (!TextUtils.isEmpty(account.user.avatarUrl)) {
                    // The avatar URL is requested at largeIconSize on both sides via
                    // AppUtils.buildImageUrl.
                    String sizeStr = AppUtils.buildImageUrl(account.user.avatarUrl, AppConfig.largeIconSize,
                            AppConfig.largeIconSize);
                    avatarLoader.load(sizeStr, imageView);
                } else {

                    // With no avatar URL, the default head drawable is decoded locally and given a
                    // 2 dp border, twice the width used for loaded avatars.
                    Bitmap iconBitmap = BitmapFactory.decodeResource(SdkCore.getCurrentContext()
                            .getResources(), R.drawable.kryptanium_default_icon_head);
                    iconBitmap = ImageUtil.addBorder(iconBitmap,
                            ViewUtils.dpToPx(this.context, 2), -15290837);
                    imageView.setImageBitmap(iconBitmap);
                }

                TextView oneAccountLabel = (TextView) this.contentView
                        .findViewById(R.id.kryptanium_login_nickname_single);
                oneAccountLabel.setText(account.user.nickname);
            } else {
                // With two or more accounts, the items are shown through a PostListAdapter on the
                // list view.
                accountAdapter = new PostListAdapter(this.context, accountList, listItems);
                accountList.setAdapter(accountAdapter);
            }
            // Reached only when accounts exist, so the page is never shown in the redirect case.
            super.show();
        }
    }

    @Override
    public void onItemAction(AbstractItem item, int action, Object data) {
        // Action 0 sends event 3 to the previously selected item, found by its user id, and
        // refreshes the list; the account in data then becomes selected and the login button is
        // enabled. Action 1 clears the selection and disables the button. Any other action is
        // ignored.
        if (action == 0) {
            if (accountAdapter != null) {
                accountAdapter.findById(selectedUser.user.userId).onEvent(
                        3, 0, null);
                accountAdapter.notifyDataSetChanged();
            }
            selectedUser = (Account) data;
            contentView.findViewById(R.id.kryptanium_login_local_info_button).setEnabled(true);
        } else if (action == 1) {
            if (selectedUser != null) {
                selectedUser = null;
            }
            contentView.findViewById(R.id.kryptanium_login_local_info_button).setEnabled(false);
        }
    }

    @Override
    public void onNotification(Notification note) {
        if (note.matchesId(4002)) {
            super.animateOut(context);
        } else if (note.matchesId(4023)
                || note.matchesId(4024)) {
            // The accounts are reloaded and onViewCreated runs again on the same content view,
            // rebuilding the card or list. If no accounts remain, it redirects to
            // LandingLoginPage.
            userModels = SsoManager.loadAccounts(SdkCore.getCurrentContext(), true);
            onViewCreated(context, contentView);
        }
    }

    @Override
    public void initialize(Context context) {
        // Clears the selection and the shared avatar loader, then makes the same host and flow
        // checks as LandingLoginPage.initialize.
        selectedUser = null;
        avatarLoader = null;
        if (loginSettings.host == this && !LoginManager.isLoggedIn()) {
            NotificationCenter.postNotificationWithId(4021);
        }
        if (loginSettings.flow == 1) {
            FlipperController fc = ActivityStarter.getMainNavigator();
            if (fc != null && fc.getPageCount() == 0) {
                ActivityStarter.dismiss();
            }
        }
        super.initialize(context);
    }

    @Override
    public void loadMessages(Context context) {
        // In flow 0 the page closes when usesFrameStyle() returns false.
        if (loginSettings.flow == 0 && !usesFrameStyle()) {
            super.animateOut(context);
        }
    }
}
