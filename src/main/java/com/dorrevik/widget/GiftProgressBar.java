/*
 * Progress bar that can show its value as a percentage in a sibling TextView named by a custom
 * attribute. The attribute is read at construction; the TextView is looked up in the parent on
 * each updateProgress until found, then cached.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevik.util.ResourceIds;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GiftProgressBar extends android.widget.ProgressBar {
  private TextView textView;
  private int textViewResId;
  private DecimalFormat percentFormat;

  public GiftProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public GiftProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray attributes = context.obtainStyledAttributes(attrs,
        new int[] { ResourceIds.AttrRes.progress_text });
    // -1 when the attribute is absent; a formatter exists only for a real id, and updateProgress
    // formats only then.
    textViewResId = attributes.getResourceId(0, -1);
    if (-1 != textViewResId) {
      percentFormat = (DecimalFormat) NumberFormat.getInstance();
      // The % suffix scales by 100 with up to two decimals: 0.3745 becomes 37.45%.
      percentFormat.applyPattern("##.##%");
    }
    attributes.recycle();
  }

  public final void updateProgress(int progress) {
    setProgress(progress);

    if (textView == null && -1 != textViewResId) {
      // Assumes the parent is a ViewGroup; if the view is not found, textView stays null and the
      // lookup repeats next call.
      View view = ((ViewGroup) this.getParent())
          .findViewById(textViewResId);
      if (view != null) {
        textView = (TextView) view;
      }
    }

    if (textView != null) {
      int maxProgress = getMax();
      textView.setText(percentFormat.format((float) progress / maxProgress));
    }
  }

  private void setProgressFromRemaining(int totalProduct, int soldProduct) {
    int productProgress = 0;
    if (totalProduct == 0) {
      productProgress = 0;
    } else {
      int count = totalProduct - soldProduct;
      // Floored percent still unsold: total 1000, sold 996 gives 0.4, raised to 1 so remaining
      // stock never shows as zero.
      productProgress = (int) (count * 100.0F / totalProduct);
      if (productProgress == 0 && count != 0) {
        productProgress = 1;
      }
    }
    updateProgress(productProgress);
  }
}
