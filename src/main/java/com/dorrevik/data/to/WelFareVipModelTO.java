/*
 * Gson-mapped transfer object that adds a description, two background fields and a subtitle to the
 * fields of WelFareModelTO, and can cross process boundaries as a Parcelable. writeToParcel writes
 * the parent's fields first and then the four strings, and the Parcel constructor reads them back
 * in that same order. The setters are private, so values come only from Gson deserialization or
 * from a Parcel.
 */
package com.dorrevik.data.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class WelFareVipModelTO extends WelFareModelTO {

	@SerializedName("des")
	String description;
	@SerializedName("bg_url")
	String bgUrl;
	@SerializedName("bg_img")
	String bgImg;
	@SerializedName("subTitle")
	String subTitle;

	public WelFareVipModelTO() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent's data must come first, because the Parcel constructor calls super(source)
		// before reading these four strings; the write order here must match the read order in
		// that constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(this.description);
		dest.writeString(this.bgUrl);
		dest.writeString(this.bgImg);
		dest.writeString(this.subTitle);
	}
	
	/**
	 * Android looks up this static CREATOR to rebuild instances from a Parcel, and it delegates to
	 * the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<WelFareVipModelTO> CREATOR = new Parcelable.Creator<WelFareVipModelTO>() {
		@Override
		public WelFareVipModelTO createFromParcel(Parcel source) {
			return new WelFareVipModelTO(source);
		}

		@Override
		public WelFareVipModelTO[] newArray(int size) {
			return new WelFareVipModelTO[size];
		}
	};

	protected WelFareVipModelTO(Parcel source) {
		super(source);
		this.description = source.readString();
		this.bgUrl = source.readString();
		this.bgImg = source.readString();
		this.subTitle = source.readString();
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
	}

	public String getBgUrl() {
		return bgUrl;
	}

	private void setBgUrl(String bgUrl) {
		this.bgUrl = bgUrl;
	}

	public String getBgImg() {
		return bgImg;
	}

	private void setBgImg(String bgImg) {
		this.bgImg = bgImg;
	}

	public String getSubTitle() {
		return subTitle;
	}

	private void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
}
