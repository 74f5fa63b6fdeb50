/*
 * Compound view that inflates one layout into itself and switches among loading, success, empty,
 * error and prize panels. The constructor caches every child view; showState then makes one panel
 * visible and hides the rest, setPrize fills the prize panel, and the listener setters attach
 * click handlers to the buttons. Callers drive it from outside by choosing the state and wiring
 * listeners.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.ResourceIds;

/**
 * 抽奖结果视图，在以下几种状态间切换：
 * <ul>
 * <li>刚开始加载，<code>STATE_LOADING</code></li>
 * <li>加载完成，数据不为空，<code>STATE_SUCCESS</code></li>
 * <li>加载完成，数据为空，<code>STATE_EMPTY</code></li>
 * <li>加载出错，<code>STATE_ERROR</code></li>
 * <li>显示奖品，<code>STATE_PRIZE</code></li>
 * </ul>
 * 
 */
public class LotteryResult extends FrameLayout {
  /**
   * successView, loadingView, emptyView, errorView and prizeView are the five panels showState
   * toggles; the other fields are text, image and button views from the same layout.
   */
  private View successView;
  private View loadingView;
  private TextView titleView;
  private View emptyView;
  private View errorView;
  private View prizeView;// 奖品
  private TextView retryButton;
  private TextView confirmButton;
  private NetworkImageView prizeImage;
  private TextView shareButton;
  private TextView prizeName;
  private TextView closeButton;
  private TextView errorText;
  private TextView backButton;

  /**
   * 刚开始加载
   */
  public static final int STATE_LOADING = 10001;
  /**
   * 加载完成，数据不为空
   */
  public static final int STATE_SUCCESS = 10002;
  /**
   * 加载完成，数据为空
   */
  public static final int STATE_EMPTY = 10003;
  /**
   * 加载出错
   */
  public static final int STATE_ERROR = 10004;
  /**
   * 显示奖品
   */
  public static final int STATE_PRIZE = 10005;

  /**
   * Inflates with this view as root so the panels become its children; each lookup assumes the
   * layout has that id, and the casts assume TextView or NetworkImageView.
   */
  public LotteryResult(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.lottery_result, this);
    successView = findViewById(ResourceIds.IdRes.lottery_success);
    loadingView = findViewById(ResourceIds.IdRes.lottery_loading);
    titleView = (TextView) findViewById(ResourceIds.IdRes.lottery_title);
    // The title resource is parsed as HTML so its markup renders as styled text.
    titleView.setText(Html.fromHtml(getResources().getString(ResourceIds.StringRes.lottery_title)));
    emptyView = findViewById(ResourceIds.IdRes.lottery_empty);
    errorView = findViewById(ResourceIds.IdRes.lottery_error);
    prizeView = findViewById(ResourceIds.IdRes.lottery_prize);
    retryButton = (TextView) findViewById(ResourceIds.IdRes.lottery_retry);
    confirmButton = (TextView) findViewById(ResourceIds.IdRes.lottery_confirm);
    prizeImage = (NetworkImageView) findViewById(ResourceIds.IdRes.lottery_prize_image);
    shareButton = (TextView) findViewById(ResourceIds.IdRes.lottery_share);
    prizeName = (TextView) findViewById(ResourceIds.IdRes.lottery_prize_name);
    closeButton = (TextView) findViewById(ResourceIds.IdRes.lottery_close);
    errorText = (TextView) findViewById(ResourceIds.IdRes.lottery_error_text);
    backButton = (TextView) findViewById(ResourceIds.IdRes.back);
  }

  public LotteryResult(Context context, AttributeSet attrs) {
    // Passes -1 as the default style attribute.
    this(context, attrs, -1);
  }

  /**
   * Private, so instances come only from the attribute-taking constructors used by layout
   * inflation.
   */
  private LotteryResult(Context context) {
    this(context, null);
  }

  /**
   * Repeats the constructor's lookups, refreshing every cached reference and re-applying the HTML
   * title.
   */
  private void bindViews() {
    successView = findViewById(ResourceIds.IdRes.lottery_success);
    loadingView = findViewById(ResourceIds.IdRes.lottery_loading);
    titleView = (TextView) findViewById(ResourceIds.IdRes.lottery_title);
    titleView.setText(Html.fromHtml(getResources().getString(ResourceIds.StringRes.lottery_title)));
    emptyView = findViewById(ResourceIds.IdRes.lottery_empty);
    errorView = findViewById(ResourceIds.IdRes.lottery_error);
    prizeView = findViewById(ResourceIds.IdRes.lottery_prize);
    retryButton = (TextView) findViewById(ResourceIds.IdRes.lottery_retry);
    confirmButton = (TextView) findViewById(ResourceIds.IdRes.lottery_confirm);
    prizeImage = (NetworkImageView) findViewById(ResourceIds.IdRes.lottery_prize_image);
    shareButton = (TextView) findViewById(ResourceIds.IdRes.lottery_share);
    prizeName = (TextView) findViewById(ResourceIds.IdRes.lottery_prize_name);
    closeButton = (TextView) findViewById(ResourceIds.IdRes.lottery_close);
    errorText = (TextView) findViewById(ResourceIds.IdRes.lottery_error_text);
    backButton = (TextView) findViewById(ResourceIds.IdRes.back);
  }

  /**
   * Sets exactly one panel VISIBLE and the other four GONE; any value other than the five
   * constants hits default and changes nothing. errMsg is read only for STATE_ERROR.
   */
  public final void showState(int state, String errMsg) {
    switch (state) {
    case STATE_LOADING:
      loadingView.setVisibility(View.VISIBLE);
      successView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
      errorView.setVisibility(View.GONE);
      prizeView.setVisibility(View.GONE);
      break;
    case STATE_ERROR:
      errorView.setVisibility(View.VISIBLE);
      successView.setVisibility(View.GONE);
      loadingView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
      // A null or empty message falls back to the default error string, so the previous text is
      // always replaced.
      if (TextUtils.isEmpty(errMsg)) {
    	  errorText.setText(getResources().getString(ResourceIds.StringRes.lottery_error_default));
      } else {
    	  errorText.setText(errMsg);
      }
      prizeView.setVisibility(View.GONE);
      break;
    case STATE_SUCCESS:
      successView.setVisibility(View.VISIBLE);
      loadingView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
      errorView.setVisibility(View.GONE);
      prizeView.setVisibility(View.GONE);
      break;
    case STATE_EMPTY:
      emptyView.setVisibility(View.VISIBLE);
      successView.setVisibility(View.GONE);
      loadingView.setVisibility(View.GONE);
      errorView.setVisibility(View.GONE);
      prizeView.setVisibility(View.GONE);
      break;
    // Prize content comes from setPrize; this case changes only visibility.
    case STATE_PRIZE:
      errorView.setVisibility(View.GONE);
      successView.setVisibility(View.GONE);
      loadingView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
      prizeView.setVisibility(View.VISIBLE);
      break;
    default:
      break;
    }
  }

  /**
   * Same fallback as the STATE_ERROR branch but touches no visibility, so text can be set while
   * another panel shows.
   */
  private void setErrorText(String errorString) {
	  if (TextUtils.isEmpty(errorString)) {
		  errorText.setText(getResources().getString(ResourceIds.StringRes.lottery_error_default));
	  } else {
		  errorText.setText(errorString);
	  }
  }

  public final void setPrize(String iconUrl, String name) {
	  // Hands iconUrl and the NetworkImageView to ImageLoader with lottery_prize_default as the
	  // default drawable; name is shown as given.
	  ImageLoader.loadImage(this.getContext(), prizeImage, iconUrl, ResourceIds.DrawableRes.lottery_prize_default, false);
	  prizeName.setText(name);
  }

  /**
   * Each listener setter replaces the handler on one button; buttons exist from construction, so
   * these work before any showState.
   */
  public final void setRetryListener(View.OnClickListener listener) {
	  retryButton.setOnClickListener(listener);
  }

  public final void setShareListener(View.OnClickListener listener) {
	  shareButton.setOnClickListener(listener);
  }

  public final void setConfirmListener(View.OnClickListener listener) {
	  confirmButton.setOnClickListener(listener);
  }

  public final void setCloseListener(View.OnClickListener listener) {
	   closeButton.setOnClickListener(listener);
  }

	public final void setBackListener(View.OnClickListener listener) {
		backButton.setOnClickListener(listener);
	}
}
