/*
 * Plain holder of one video layer's state: its view, an index of -1 until set, a default aspect
 * ratio of 1.67, hidden and fullscreen flags, and attached data objects.
 */
package com.elmetia.video.ui;

import android.view.View;

import com.elmetia.image.ImageLoader;
import com.elmetia.model.Author;
import com.elmetia.model.TopicInfo;

public class VideoLayerState {
	public View layerView;
	public int index = -1;
	public double aspectRatio = 1.67;
	//是否隐藏
	public boolean hidden = false;
	//是否全屏
	public boolean fullscreen = false;
	
	public ImageLoader adData;
	public boolean visible;
	public Author info;
	public TopicInfo topicInfo;
}
