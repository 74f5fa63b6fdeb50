/*
 * Bottom input page with a reply field and a flipper-hosted emoji panel sized to the soft
 * keyboard. A global-layout listener registered on the activity content view measures the keyboard
 * whenever it appears. It stores the raw height in AppSettings and in preferences, and in portrait
 * resizes the panel area to that height. onViewCreated registers the listener and pre-sizes and
 * preloads the emoji panel when a height is already known. initialize removes the listener again.
 * Clicks switch between keyboard and emoji panel or hand the trimmed text to the ReplyListener.
 */
package com.elmetia.i.page;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.elmetia.sdk.R;
import com.elmetia.context.AppSettings;
import com.elmetia.page.BasePage;
import com.elmetia.util.Persistence;
import com.elmetia.util.ViewUtils;
import com.elmetia.widget.FlipperController;

import java.util.HashMap;

public class ReplyInputPage extends BasePage {
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The keyboard height is what the screen loses below the visible frame. For example, a
            // 1920 px screen with rect.bottom 1100 gives a raw height of 820. The usable height
            // then subtracts twice ScreenInfo.windowOffset.top.
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            Rect rect = new Rect();
            // rect receives the still visible area of the content view.
            Window window = ((Activity) context).getWindow();
            View decorView = window.findViewById(Window.ID_ANDROID_CONTENT);
            decorView.getWindowVisibleDisplayFrame(rect);
            int rawKeyboardHeight = screenHeight - rect.bottom;
            int keyboardHeight = rawKeyboardHeight - (ScreenInfo.windowOffset.top << 1);
            // A height is captured only while the field is 0. It is reset to 0 once the frame
            // reaches the full screen height, so each new keyboard appearance is measured once.
            if (ReplyInputPage.this.keyboardHeight == 0) {
                // No keyboard shown
                if (keyboardHeight > 0) {
                    ReplyInputPage.this.keyboardHeight = keyboardHeight;
                    // Preferences and layout are touched only when the raw height differs from the
                    // one already stored. A keyboard of the same size reopening therefore causes
                    // no write or relayout.
                    if (AppSettings.keyboardHeight != rawKeyboardHeight) {
                        AppSettings.keyboardHeight = rawKeyboardHeight;
                        SharedPreferences pref = Persistence.getPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        // The preference key is spelled "keyboardHight"; code reading it back must
                        // use the same spelling.
                        editor.putInt("keyboardHight", rawKeyboardHeight);
                        Persistence.commitAsync(editor);
                        Configuration cfg = context.getResources().getConfiguration();
                        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            android.view.ViewGroup.LayoutParams lp = subContent.getLayoutParams();
                            // lp and lly refer to subContent's layout params. Because
                            // AppSettings.keyboardHeight was just set to the raw height, both
                            // assignments give the same adjusted value.
                            lp.height = AppSettings.keyboardHeight - (ScreenInfo.windowOffset.top << 1);
                            inputLayer.setVisibility(View.VISIBLE);
                            subContent.setVisibility(View.VISIBLE);
                            MarginLayoutParams lly = (MarginLayoutParams) subContent
                                    .getLayoutParams();
                            lly.height = keyboardHeight;
                        }
                        subContent.requestLayout();
                    }
                }
            } else if (rect.bottom == screenHeight && ReplyInputPage.this.keyboardHeight != 0) {
                // Keyboard hidden.
                ReplyInputPage.this.keyboardHeight = 0;
            }
        }
    };
    public boolean emojiShown;
    public FlipperController subController;
    public int maxLength;
    public ViewGroup subContent;
    public EditText inputField;
    public ImageView emojiButton;
    public View inputLayer;

    public ReplyListener replyListener;
    /**
     * Last measured usable keyboard height; 0 means no keyboard is currently considered shown.
     */
    int keyboardHeight;
    public boolean inputShown;

    public interface ReplyListener {
        public void onReplySubmitted(String content);
    }

    /**
     * maxLength is read only when the map holds it, and it must be an Integer for the cast. When
     * absent it stays 0, which means no length filter.
     */
    public ReplyInputPage(Context context, HashMap<String, Object> data, ReplyListener li) {
        super(context, null, null);
        replyListener = li;
        if (data != null && data.containsKey("maxLength")) {
            maxLength = (Integer) data.get("maxLength");
        }
    }

    @Override
    public void configurePage(PageConfig pageConfig) {
        super.configurePage(pageConfig);
        pageConfig.layoutResId = R.layout.kt_soft_input_layout;
        pageConfig.clickIds = new int[] {
                R.id.kt_sub_replay_input_emoji,
                R.id.kt_sub_replay_publish,
        };
    }

    @Override
    public void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        emojiButton = (ImageView) contentView.findViewById(R.id.kt_sub_replay_input_emoji);
        emojiButton.setSelected(true);
        inputLayer = contentView.findViewById(R.id.kt_input_layer);
        inputField = (EditText) contentView.findViewById(R.id.kt_sub_replay_input);
        subContent = (ViewGroup) contentView.findViewById(R.id.kt_sub_replay_sub_content);
        if (maxLength > 0) {
            inputField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength)
            });
        }
        // Returning true consumes every touch on the input layer, so taps there never reach views
        // beneath it.
        inputLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Window window = ((Activity) this.context).getWindow();
        View decorView = window.findViewById(Window.ID_ANDROID_CONTENT);
        ViewTreeObserver vto = decorView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutListener);
        subController = new FlipperController(context, (ViewFlipper) subContent);

        // With a height saved from an earlier measurement, the panel area is sized before the
        // keyboard appears and the emoji panel is ready in the flipper.
        if (AppSettings.keyboardHeight > 0) {// soft keyboard height already known
            Configuration cfg = this.context.getResources().getConfiguration();
            if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {// height is only adjusted in portrait
                android.view.ViewGroup.LayoutParams lp = subContent.getLayoutParams();
                lp.height = AppSettings.keyboardHeight - (ScreenInfo.windowOffset.top << 1);
            }
            // switchTo returns false when the flipper holds no page of that class; only then is a
            // new panel built and pushed.
            boolean ret = subController.switchTo(this.context, EmojiInputPanel.class, null, null);
            if (!ret) {
                EmojiInputPanel emojiInputPanel = new EmojiInputPanel(this.context, inputField,
                        2, 8);
                subController.pushPage(this.context, emojiInputPanel, null, null);
            }
        }
        attachController(subController);
        super.show();
    }

    public void showInput() {
        inputField.requestFocus();
        ViewUtils.showKeyboard(inputField);
        inputLayer.setVisibility(View.VISIBLE);
        inputShown = true;
    }

    public void setHint(String hintText) {
        inputField.setHint(hintText);
    }

    /**
     * The null check lets this run before onViewCreated. inputShown is cleared in either case.
     */
    public void hideInput() {
        if (inputLayer != null) {
            ViewUtils.hideKeyboard(rootView);
            inputLayer.setVisibility(View.GONE);
        }
        inputShown = false;
    }

    public boolean isInputShown() {
        return inputShown;
    }

    @Override
    public void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.kt_sub_replay_input_emoji) {
            boolean ret = subController.switchTo(context, EmojiInputPanel.class, null, null);
            if (!ret) {
                EmojiInputPanel emojiInputPanel = new EmojiInputPanel(context, inputField,
                        2, 8);
                subController.pushPage(context, emojiInputPanel, null, null);
            }
            // The keyboard is hidden so the emoji panel is what occupies the space below the
            // field.
            emojiShown = true;
            ViewUtils.hideKeyboard(rootView);
        } else if (id == R.id.kt_sub_replay_publish) {
            CharSequence textStr = inputField.getText().toString();
            // Blank or whitespace-only input is ignored. Otherwise the listener receives the
            // trimmed text and the field is cleared.
            if (TextUtils.isEmpty(textStr) || TextUtils.isEmpty(textStr.toString().trim())) {
                return;
            }
            replyListener.onReplySubmitted(textStr.toString().trim());
            inputField.setText("");
            ViewUtils.hideKeyboard(rootView);
        }
    }

    @Override
    public void initialize(Context context) {
        // Removes the layout listener added in onViewCreated before base initialization, so no
        // keyboard measurement runs against this page afterwards.
        Window window = ((Activity) this.context).getWindow();
        View decorView = window.findViewById(Window.ID_ANDROID_CONTENT);
        ViewTreeObserver vto = decorView.getViewTreeObserver();
        vto.removeGlobalOnLayoutListener(layoutListener);
        ViewUtils.hideKeyboard(rootView);
        super.initialize(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        ViewUtils.hideKeyboard(rootView);
    }

}
