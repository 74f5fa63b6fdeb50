/*
 * Page that shows a block of terms text in its body, with a title bar whose title is the url
 * argument and a back button.
 */
package com.elmetia.i.page;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.sdk.R;
import com.elmetia.i.page.TitleBarHelper.TitleBarConfig;
import com.elmetia.page.BasePage;

public class TermsPage extends BasePage {

	public String	text;
	public String	url;

	public TermsPage(Context context, String _text, String _url) {
		super(context, null, null);
		text = _text;
		url = _url;
	}
	
	@Override
	public void configurePage(PageConfig pageConfig) {
		super.configurePage(pageConfig);
		pageConfig.layoutResId = R.layout.kryptanium_provision_layout;
		pageConfig.pageId = "terms";
		pageConfig.titleBarConfig = new TitleBarConfig();
		pageConfig.titleBarConfig.title = url;
		pageConfig.titleBarConfig.showBack = true;
	}

	@Override
	public void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);

		TextView tv = (TextView) contentView.findViewById(R.id.kryptanium_provision_text);
		tv.setText(text);

		super.show();
	}

}
