/*
 * Lists the names from SdkConfig.categories in a line-wrap layout and keeps draft.category in step
 * with the selection. Binding marks the entry whose id equals the draft's category. When the
 * draft's category is 0, binding stores the first category's id without marking it. A tap maps the
 * tapped label back to a category by suffix and writes that id into the draft. The draft comes
 * from the "draft" argument and must be present before the view is created.
 */
package com.elmetia.topic.create;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.model.SdkConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.draft.Draft;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicCategoryPage extends BasePage {
	public View contentView;
	KTLineWrapLayout categoryLayout;
	public Draft draft;

	public TopicCategoryPage(Context context, Intent intent, HashMap<String, Object> arguments) {
		super(context, intent, arguments);
		if (arguments != null) {
			// With null arguments, draft stays null, and bindCategories throws when it reads
			// draft.category while any category exists.
			draft = (Draft) arguments.get("draft");
		}
	}

	@Override
	public void configurePage(PageConfig config) {
		super.configurePage(config);
		config.layoutResId = R.layout.kt_topic_category;
	}

	@Override
	public void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		bindCategories(view, true);
		show();
	}
	
	public void bindCategories(View view, boolean update) {
		// contentView is set only once, so later calls look up the layout inside the first view
		// and ignore the one passed in.
		if (this.contentView == null) {
			this.contentView = view;
		}
		categoryLayout = (KTLineWrapLayout)contentView.findViewById(R.id.kryptanium_topic_category_layout);
		final ArrayList<SdkConfig.CategoryItem> categories = SdkConfig.categories;
		ArrayList<String> items = new ArrayList<String>();
		int size = categories.size();
		if (size > 0) {
			int index = 0;
			for (SdkConfig.CategoryItem item : categories) {
				items.add(item.name);
				if (item.id == draft.category) {
					draft.category = categories.get(index).id;
					categoryLayout.setSelectIndex(index);
				}
				index ++;
			}			
			// Example: with ids 5 and 8 and draft.category 0, draft.category becomes 5, but no
			// index is selected in the layout because the loop found no match.
			if (draft.category == 0)
				draft.category = categories.get(0).id;
		}
		
		categoryLayout.setData(items);
		categoryLayout.onItemClickListener = new KTLineWrapLayout.OnItemClickListener() {
			@Override
			public void onItemClick(View view, String name) {
				String mName = ((TextView)view).getText().toString();
				int best = -1;
				for (int i = 0 ; i < categories.size() ; i++) {
					// Matching is by suffix of the label text. If several names end the label,
					// the longest one wins: with names "Art" and "Pop Art", tapping "Pop Art"
					// selects "Pop Art".
					String n = categories.get(i).name;
					if (mName.endsWith(n) && (best < 0 || n.length() > categories.get(best).name.length())) {
						best = i;
					}
				}
				// A label that matches no category name leaves both the selection and the draft
				// unchanged.
				if (best >= 0) {
					categoryLayout.setSelectIndex(best);
					draft.category = categories.get(best).id;
				}
			}
		};
	}
}
