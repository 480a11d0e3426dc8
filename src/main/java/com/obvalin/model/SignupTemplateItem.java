/*
 * Pairs a template label with the agent's value and parcels them as two strings. The Parcel
 * constructor reads label and then value, the order in which writeToParcel writes them; if one
 * side changes order, the two come back swapped.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One field of the sign-up template: its label and the agent's value.
 */
public class SignupTemplateItem implements Parcelable {
    public String label;
    public String value;

    /**
     * Leaves both fields null until they are set.
     */
    public SignupTemplateItem() {
    }

    protected SignupTemplateItem(Parcel in) {
        label = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SignupTemplateItem> CREATOR = new Creator<SignupTemplateItem>() {
        @Override
        public SignupTemplateItem createFromParcel(Parcel in) {
            return new SignupTemplateItem(in);
        }

        @Override
        public SignupTemplateItem[] newArray(int size) {
            return new SignupTemplateItem[size];
        }
    };
}
