package com.elmetia.af.image;

/**
 * 图片加载完毕监听
 */
public interface ImageCallback extends BitmapCallback {
}
