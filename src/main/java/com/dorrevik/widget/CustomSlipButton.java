/*
 * Draws a pill-shaped on/off switch and flips its state on each click. The click handler calls
 * setChecked, which stores the state and redraws, then reports the new state to the one registered
 * ToggleListener.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换开/关，并通知监听器
 */
public class CustomSlipButton extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private boolean checked;
	private ToggleListener listener;

	public CustomSlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calling setChecked from code never reaches the listener. Only a click does, and
				// only after the state has already changed.
				setChecked(!checked);
				if (listener != null) {
					listener.onToggle(checked);
				}
			}
		});
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public final void setOnToggleListener(ToggleListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// Asks for 48 x 26 dp, which resolveSize lets the parent's spec override; at density 2
		// that is 96 x 52 px.
		setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec),
				resolveSize((int) (26 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// 开：绿色轨道、滑块在右；关：灰色轨道、滑块在左
		paint.setColor(checked ? Color.rgb(76, 175, 80) : Color.rgb(189, 189, 189));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
		paint.setColor(Color.WHITE);
		// The knob sits 3 px inside the track edge. With h = 52 its radius is 23 and its centre x
		// is 26 when off or w - 26 when on.
		float r = h / 2f - 3;
		canvas.drawCircle(checked ? w - h / 2f : h / 2f, h / 2f, r, paint);
	}

	public interface ToggleListener {
		void onToggle(boolean on);
	}
}
