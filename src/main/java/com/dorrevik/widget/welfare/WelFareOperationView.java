/*
 * Shows one welfare item inside a RelativeLayout that inflates its own layout: bindData writes
 * price and sales in compact form, then either a coupon count or a styled points line with a
 * matching status text, and a progress label that is hidden when progress is exactly 1. The
 * constructor finds every view once, so bindData and setActionListeners can be called repeatedly
 * afterwards.
 */
package com.dorrevik.widget.welfare;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.data.to.WelFareTO;
import com.dorrevik.util.ResourceIds;

/**
 * 福利操作
 *
 */
public class WelFareOperationView extends RelativeLayout {
    private TextView priceView;
    private TextView salesView;
    private TextView couponView;
    private TextView shareButton;
    private TextView signButton;
    private TextView claimButton;
    private TextView progressView;
    private TextView statusView;

    public WelFareOperationView(Context context) {
        this(context, null);
    }

    public WelFareOperationView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public WelFareOperationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this as root adds the layout's views as children. initViews needs that
        // because findViewById searches those children; a layout missing one of the ids leaves
        // that field null.
        LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.welfare_operation_view, this);
        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        priceView = (TextView) findViewById(ResourceIds.IdRes.welfare_price);
        salesView = (TextView) findViewById(ResourceIds.IdRes.welfare_sales);
        couponView = (TextView) findViewById(ResourceIds.IdRes.welfare_coupon);
        shareButton = (TextView) findViewById(ResourceIds.IdRes.welfare_share);
        signButton = (TextView) findViewById(ResourceIds.IdRes.welfare_sign);
        claimButton = (TextView) findViewById(ResourceIds.IdRes.welfare_claim);
        progressView = (TextView) findViewById(ResourceIds.IdRes.welfare_progress);
        statusView = (TextView) findViewById(ResourceIds.IdRes.welfare_status);
    }

    /**
     * 数据绑定
     */
    public final void bindData(WelFareTO data) {
        // The numbers become decimal strings before formatAmount, so a sales count of 56789 shows
        // as 5.6W.
        priceView.setText(formatAmount(String.valueOf(data.getPrice())));
        salesView.setText(formatAmount(String.valueOf(data.getSales())));

        if (data.getCouponCount() > 0) {
            couponView.setText(String.valueOf(data.getCouponCount()));
            couponView.setTextColor(Color.parseColor("#F3163A"));
            statusView.setText(getResources().getString(ResourceIds.StringRes.welfare_status_coupon));
        } else {
            String text = String.format(getResources().getString(ResourceIds.StringRes.welfare_points_format), String.valueOf(data.getPoints()));
            Spannable spannableString = new SpannableString(text);//定义需要操作的文字
            // Both spans cover only the last four characters of the formatted text.
            // AbsoluteSizeSpan takes its size in pixels, and the rest of the text keeps the view's
            // own style.
            spannableString.setSpan(new AbsoluteSizeSpan(30), text.length() - 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//大小
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#7b7b7b")), text.length() - 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//颜色
            couponView.setText(spannableString);
            statusView.setText(getResources().getString(ResourceIds.StringRes.welfare_status_points));
        }

        if (data.getProgress() == 1) {
            progressView.setVisibility(GONE);
        } else {
            progressView.setVisibility(VISIBLE);
            // Scaling to a whole number truncates: 0.456 gives 45, which is not a multiple of 10,
            // so 45 is formatted, while 0.5 gives 50 and 50 / 10 = 5 is formatted.
            int progress = (int) (data.getProgress() * 100);
            if (progress % 10 == 0) {
                progressView.setText(String.format(getResources().getString(ResourceIds.StringRes.welfare_progress_format), progress / 10));
            } else {
                progressView.setText(String.format(getResources().getString(ResourceIds.StringRes.welfare_progress_format), progress));
            }
        }
    }

    /**
     * 事件注册
     */
    public final void setActionListeners(OnClickListener listener) {
        // One listener serves all three buttons, so its onClick must tell them apart by the View
        // it receives.
        shareButton.setOnClickListener(listener);
        signButton.setOnClickListener(listener);
        claimButton.setOnClickListener(listener);
    }

    /**
     * 单位转化
     * 例如：120000 -> 12W，304000 -> 30.4W，12345 -> 1.2W
     */
    private static String formatAmount(String str) {
        // Longer strings drop the last four digits and keep only the next digit after a point,
        // truncating rather than rounding: 19999 becomes 1.9W, and 10999 becomes 1W because that
        // digit is 0.
        if (str.length() > 4) {
            String m = str.substring(0, str.length() - 4);
            String n = str.charAt(str.length() - 4) == '0' ? m : m + "." + str.charAt(str.length() - 4);
            return n + "W";
        }

        return str;
    }
}
