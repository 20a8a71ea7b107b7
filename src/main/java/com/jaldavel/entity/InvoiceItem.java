/*
 * Holds one purchased item and carries it between components as a Parcelable. writeToParcel writes
 * name, price, then quantity, and CREATOR reads them back in that same order, so any added field
 * must be written and read at the same position in both.
 */
package com.jaldavel.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One purchased item read from an e-invoice QR code: name, unit price and quantity.
 */
public class InvoiceItem implements Parcelable {
    public String name;
    public double price;
    public double quantity;

    public InvoiceItem(String name, double price, double quantity) {
        this.name = name;
        this.price = price;
        this.quantity = quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeDouble(quantity);
    }

    public static final Parcelable.Creator<InvoiceItem> CREATOR = new Parcelable.Creator<InvoiceItem>() {
        @Override
        public InvoiceItem createFromParcel(Parcel in) {
            // The three reads are argument expressions evaluated left to right, which matches the
            // write order name, price, quantity.
            return new InvoiceItem(in.readString(), in.readDouble(), in.readDouble());
        }

        @Override
        public InvoiceItem[] newArray(int size) {
            return new InvoiceItem[size];
        }
    };
}
