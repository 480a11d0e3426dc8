/*
 * Moves a single nullable string between screens: writeToParcel writes only invoice_html and the
 * creator reads it back through the constructor, so a new field would need adding at both ends, in
 * the same order.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the ride-completed screen shows: the invoice as HTML.
 */
public class Extras implements Parcelable {
    public String invoice_html;

    public Extras(String invoice_html) {
        this.invoice_html = invoice_html;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null invoice is written as null and read back as null.
        dest.writeString(invoice_html);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Extras> CREATOR = new Creator<Extras>() {
        @Override
        public Extras createFromParcel(Parcel in) {
            return new Extras(in.readString());
        }

        @Override
        public Extras[] newArray(int size) {
            return new Extras[size];
        }
    };
}
