/*
 * Both constructors and writeToParcel are empty, so this base adds nothing to a parcel.
 * describeContents and CREATOR are left to each subclass, which must pair its own reads and
 * writes.
 */
package com.dorrevik.data.to;

import android.os.Parcel;
import android.os.Parcelable;

/** Base of the welfare page's models; subclasses write their fields after this one's (none). */
public abstract class WelFareModelTO implements Parcelable {

    protected WelFareModelTO() {
    }

    protected WelFareModelTO(Parcel source) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
