/*
 * Binds one draft to a recycled row through a Holder. Each button click is passed to the listener
 * as an action code with the draft. Upload progress for a queued draft arrives through onEvent and
 * is written straight into the row's view, with no rebind.
 */
package com.elmetia.draft.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetia.context.AbstractItem;
import com.elmetia.draft.Draft;
import com.elmetia.draft.DraftTask;
import com.elmetia.i.page.ItemActionListener;
import com.elmetia.i.page.ThrottledClickListener;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTEmojiText;

/**
 * A row of the draft list: a saved draft (edit 3, delete 4, resend 5, open the topic it replies
 * to 6, picture 50), or a draft in the post queue, which shows how much of it was sent (event 1).
 */
public class DraftListItem extends AbstractItem {
	static class Holder {
		KTEmojiText title, content;
		TextView state;
		View edit, delete, resend, original;
	}

	/**
	 * Null for a saved draft, the case of the one-argument-draft constructor.
	 */
	final DraftTask task;

	public DraftListItem(ItemActionListener listener, Draft draft) {
		this(listener, draft, null);
	}

	public DraftListItem(ItemActionListener listener, DraftTask task) {
		this(listener, task.draft, task);
	}

	DraftListItem(ItemActionListener listener, Draft draft, DraftTask task) {
		layoutRes = R.layout.kryptanium_draft_item;
		setListener(listener);
		this.model = draft;
		this.task = task;
	}

	@Override
	public Object createTag(View view) {
		Holder h = new Holder();
		// createTag runs once per inflated view; the Holder it returns is reused every time the
		// view is bound again.
		h.title = (KTEmojiText) view.findViewById(R.id.kt_item_title);
		h.content = (KTEmojiText) view.findViewById(R.id.kt_item_content);
		h.state = (TextView) view.findViewById(R.id.kt_item_value);
		h.edit = view.findViewById(R.id.kt_draft_edit);
		h.delete = view.findViewById(R.id.kt_draft_delete);
		h.resend = view.findViewById(R.id.kt_draft_resend);
		h.original = view.findViewById(R.id.kt_draft_original);
		return h;
	}

	@Override
	public void onBound(Object tag, boolean fromCache) {
		final Holder h = (Holder) tag;
		final Draft d = (Draft) model;
		// The title line is hidden when the draft has no title.
		h.title.setVisibility(TextUtils.isEmpty(d.title) ? View.GONE : View.VISIBLE);
		h.title.setImageText(d.title);
		h.content.setImageText(d.content);
		// A queued task that has not finished shows its percentage; otherwise the failure reason
		// shows, or nothing, so a finished queued draft looks like a saved one.
		if (task != null && !task.isFinished()) {
			h.state.setText(h.state.getContext().getString(R.string.kt_draft_sending, task.progress));
		} else {
			h.state.setText(d.failureReason == null ? "" : d.failureReason);
		}
		// The link to the replied-to topic shows only for type 1 drafts that have an
		// originalTopic.
		h.original.setVisibility(d.type == 1 && d.originalTopic != null ? View.VISIBLE : View.GONE);
		// Listeners are set again on every bind, so a recycled view always acts on the draft it
		// shows now.
		bindAction(h.edit, 3, d);
		bindAction(h.delete, 4, d);
		bindAction(h.resend, 5, d);
		bindAction(h.original, 6, d);
	}

	void bindAction(View v, final int action, final Draft d) {
		v.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				notifyListener(action, d);
			}
		});
	}

	/** Event 1: part (0-100) of the draft sent, shown in the row's view. */
	@Override
	public void onEvent(int type, int part, Object view) {
		if (type == 1 && view instanceof View) {
			// Only the row view arrives here, not the Holder, so the state text is found again by
			// id; a view without it is ignored.
			TextView state = (TextView) ((View) view).findViewById(R.id.kt_item_value);
			if (state != null) state.setText(state.getContext().getString(R.string.kt_draft_sending, part));
		}
	}
}
