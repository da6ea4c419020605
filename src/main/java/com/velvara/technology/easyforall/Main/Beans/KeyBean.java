/*
 * Carries one stored lock or guard as a Parcelable, so a key page can hand it to another screen
 * inside an Intent. Each field is a plain value. writeToParcel and the Parcel constructor move all
 * eight in one fixed order, and Android uses CREATOR to rebuild a KeyBean on the receiving side.
 */
package com.velvara.technology.easyforall.Main.Beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key page: a lock (type 1) or a guard (type 2). The Parcel constructor reads the fields in
 * the order writeToParcel writes them.
 */
public class KeyBean implements Parcelable {

    private int type;
    private String name;
    private String macAddress;
    private String cardId;
    private float batteryPercent;
    private String date;
    private boolean encryption;
    private int sortIndex;

    public KeyBean() {
    }

    /**
     * A read out of step with writeToParcel shifts every later value. If two string reads swapped
     * places, for example, cardId could end up holding the MAC address.
     */
    protected KeyBean(Parcel in) {
        type = in.readInt();
        name = in.readString();
        macAddress = in.readString();
        cardId = in.readString();
        batteryPercent = in.readFloat();
        date = in.readString();
        // The boolean travels as one byte: writeToParcel writes 1 for true and 0 for false, and
        // this line reads any nonzero byte as true.
        encryption = in.readByte() != 0;
        sortIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(macAddress);
        dest.writeString(cardId);
        dest.writeFloat(batteryPercent);
        dest.writeString(date);
        dest.writeByte((byte) (encryption ? 1 : 0));
        dest.writeInt(sortIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this field: Android looks up the static CREATOR by name to turn parcel
     * data back into KeyBean objects and arrays.
     */
    public static final Creator<KeyBean> CREATOR = new Creator<KeyBean>() {
        @Override
        public KeyBean createFromParcel(Parcel in) {
            return new KeyBean(in);
        }

        @Override
        public KeyBean[] newArray(int size) {
            return new KeyBean[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setBatteryPercent(float batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
