/*
 * Carries one stored device record and flattens it into an Android Parcel so it can pass between
 * components. The record holds the database id, MAC address, name, card id, type, index,
 * encryption flag, default-key flag, key list and sort position. The Parcel constructor and
 * writeToParcel must keep the same field order, since the parcel holds its values only in
 * sequence.
 */
package com.velvara.technology.easyforall.Manager.DB;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeviceBean implements Parcelable {

    private int _id;
    private String macAddress;
    private String lockName;
    /**
     * Starts empty rather than null; a value read from a Parcel or passed to setCardID replaces
     * it.
     */
    private String cardID = "";
    private int type;
    private int index;
    private boolean isEncryptionVersion;
    // 是否默认钥匙
    private boolean isDefaultKey;
    /**
     * Starts as an empty list, but the Parcel constructor replaces it with the list read back, and
     * seteKeys stores the caller's list itself.
     */
    private ArrayList<String> eKeys = new ArrayList<>();
    private int sortIndex;

    public DeviceBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with lockName after index
     * rather than in declaration order. A new field must go at the same position in both methods.
     */
    protected DeviceBean(Parcel in) {
        _id = in.readInt();
        macAddress = in.readString();
        type = in.readInt();
        index = in.readInt();
        lockName = in.readString();
        isEncryptionVersion = in.readByte() != 0;
        cardID = in.readString();
        isDefaultKey = in.readByte() != 0;
        eKeys = in.createStringArrayList();
        sortIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(macAddress);
        dest.writeInt(type);
        dest.writeInt(index);
        dest.writeString(lockName);
        // Booleans travel as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte((byte) (isEncryptionVersion ? 1 : 0));
        dest.writeString(cardID);
        dest.writeByte((byte) (isDefaultKey ? 1 : 0));
        dest.writeStringList(eKeys);
        dest.writeInt(sortIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild single beans and arrays of beans from a Parcel.
     */
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEncryptionVersion() {
        return isEncryptionVersion;
    }

    public void setEncryptionVersion(boolean encryptionVersion) {
        isEncryptionVersion = encryptionVersion;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public boolean isDefaultKey() {
        return isDefaultKey;
    }

    public void setDefaultKey(boolean defaultKey) {
        isDefaultKey = defaultKey;
    }

    /**
     * Returns the bean's own list, so changes made through it change the bean.
     */
    public ArrayList<String> geteKeys() {
        return eKeys;
    }

    public void seteKeys(ArrayList<String> eKeys) {
        this.eKeys = eKeys;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
