/*
 * A read-only view of a row's model: TopicItem binds its texts, user, time and first picture, and
 * ContentBinder searches its image urls for a tapped picture.
 */
package com.elmetia.topic.item;

import com.elmetia.config.IdentifiableItem;
import com.elmetia.model.Author;
import com.elmetia.model.UserInfo2;

import java.util.List;

/** Something a user list row shows: a user's topic, reply or sub-reply (or an app card). */
public interface Displayable extends IdentifiableItem {
	CharSequence getContentText();

	/** What this answers (the topic of a reply, the reply of a sub-reply), or null. */
	Displayable getParentItem();

	String getTitleText();

	List<String> getImageUrls();

	UserInfo2 getUser();

	long getTime();

	Author getAuthor();

	boolean isMarked();
}
