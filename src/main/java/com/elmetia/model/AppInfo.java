/*
 * Holds one downloadable app's icon, title, description, download link and screenshot URLs, filled
 * by fromJSON; of the Displayable methods only getImageUrls returns data, the others return null,
 * 0 or false.
 */
package com.elmetia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmetia.topic.item.Displayable;

public class AppInfo implements Displayable, JsonParsable {

	public String iconUrl;
	public String title;
	public String description;
	public String downloadUrl;
	public ArrayList<String> screenshots;

	@Override
	public CharSequence getContentText() {
		return getDisplayText();
	}

	public String getDisplayText() {
		return null;
	}

	@Override
	public void fromJSON(final JSONObject json, final String allJson) {
		// Missing string keys become empty strings via optString. A missing screenshots array
		// leaves an empty list; screenshots stays null only until fromJSON runs with a non-null
		// object, so getImageUrls may return null before then.
		if (json != null) {
			this.iconUrl = json.optString("icon_url");
			this.title = json.optString("title");
			this.description = json.optString("description");
			this.downloadUrl = json.optString("download_url");
			final JSONArray picList = json.optJSONArray("screenshots");
			final int picCount = picList == null ? 0 : picList.length();
			this.screenshots = new ArrayList<String>();
			for (int i = 0; i < picCount; i++) {
				final JSONObject pic = picList.optJSONObject(i);
				final String url = pic.optString("url");
				this.screenshots.add(url);
			}
		}
	}

	@Override
	public Displayable getParentItem() {
		return null;
	}

	@Override
	public String getTitleText() {
		return null;
	}

	@Override
	public List<String> getImageUrls() {
		return this.screenshots;
	}

	@Override
	public UserInfo2 getUser() {
		return null;
	}

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public Author getAuthor() {
		return null;
	}

	@Override
	public boolean isMarked() {
		return false;
	}

}
