/*
 * Keeps lock and guard devices in one SQLite table and rebuilds them as DeviceBean objects when
 * reading. Before writing, it encrypts the MAC address, name, card id and space-joined key list
 * with Aes256Utiles under the key from getUniqueId, and it decrypts them on reading. getInstance
 * hands out one shared helper once init has supplied the context. insert rejects a lock whose MAC
 * address, or a guard whose card id, is already stored, then gives the new row the lowest free
 * index and the next sort position. Lookups encrypt their argument and match it against stored
 * ciphertext, while modifyDevice and deleteDevice address rows by _id.
 */
package com.velvara.technology.easyforall.Manager.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Utils.Aes256Utiles;
import com.velvara.technology.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceDB extends SQLiteOpenHelper {

    private static final String TAG = "DeviceDB";

    private static final String DATABASE_NAME = "device.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "device";

    private static final String COLUMN_ADDRESS = "mac_address";
    private static final String COLUMN_LOCK_NAME = "lock_name";
    private static final String COLUMN_CARD_ID = "card_id";
    private static final String COLUMN_TYPE = "device_type";
    private static final String COLUMN_ENCRYPTION = "encryption";
    private static final String COLUMN_INDEX = "lock_index";
    private static final String COLUMN_DEFAULT_KEY = "default_key";
    private static final String COLUMN_eKEY = "eKey";
    private static final String COLUMN_SORT = "key_sort";

    /**
     * Both fields are static. mContext is set by init and read on every encrypt or decrypt call,
     * and deviceDB holds the single instance created by the first getInstance.
     */
    private static Context mContext;
    private static DeviceDB deviceDB;

    /**
     * Must run before the first getInstance call, because the instance is built with whatever
     * context mContext holds at that moment.
     */
    public static void init(Context context) {
        mContext = context;
    }

    public static DeviceDB getInstance() {
        if (deviceDB == null) {
            synchronized (DeviceDB.class) {
                if (deviceDB == null) {
                    deviceDB = new DeviceDB(mContext, DATABASE_NAME, null, DATABASE_VERSION);
                }
            }
        }
        return deviceDB;
    }

    private DeviceDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private DeviceDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                     DatabaseErrorHandler errorHandler){
        super(context, name, factory, version, errorHandler);
    }

    /**
     * Text columns receive ciphertext from insertDevice and modifyDevice. Type, index, encryption
     * flag, sort position and default flag are stored as plain integers.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME +  " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_ADDRESS + " TEXT, "
            + COLUMN_LOCK_NAME + " TEXT, "
            + COLUMN_CARD_ID + " TEXT, "
            + COLUMN_eKEY + " TEXT, "
            + COLUMN_ENCRYPTION + " INTEGER, "
            + COLUMN_TYPE + " INTEGER, "
            + COLUMN_INDEX + " INTEGER, "
            + COLUMN_SORT + " INTEGER, "
            + COLUMN_DEFAULT_KEY + " INTEGER )";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Empty: if DATABASE_VERSION is raised, an existing table keeps its old columns unless code is
     * added here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns false without writing when a device with the same identifier already exists for its
     * type, or when the write fails. Types other than lock and guard skip the duplicate check.
     */
    public boolean insert(DeviceBean deviceBean) {
        boolean result = false;
        DeviceBean existingDevice = null;
        switch (deviceBean.getType()) {
            case Constants.TYPE_LOCK:
                existingDevice = getDeviceByMacAddress(deviceBean.getMacAddress());
                // 存在重复
                if (existingDevice != null) {
                    return result;
                }
                break;
            case Constants.TYPE_GUARD:
                existingDevice = getDeviceByCardID(deviceBean.getCardID());
                if (existingDevice != null) {
                    return result;
                }
                break;
        }
        ArrayList<DeviceBean> devices = getAllDevices();
        // Sorting by index in ascending order lets the loop below find the first gap in one pass.
        Collections.sort(devices, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean lhs, DeviceBean rhs) {
                return lhs.getIndex() < rhs.getIndex() ? -1 : (lhs.getIndex() == rhs.getIndex() ? 0 : 1);
            }
        });
        // Lowest free index starting at 1, next sort index after the current maximum
        int index = 1;
        int sortIndex = -1;
        // With no stored rows, the first device gets index 1 and sort position 0, which is the
        // same result the loop would give.
        if (devices.size() == 0) {
            result = insertDevice(deviceBean, 1, 0);
        } else {
            // Example: stored indices 1, 2, 4 with sort positions 0, 1, 2 move index from 1 to 2
            // to 3, and 4 does not match 3. The new row gets index 3 and sort position 3; indices
            // are counted across both device types together.
            for (DeviceBean tmp: devices) {
                LogUtil.d(TAG, "index: " + tmp.getIndex());
                if (sortIndex < tmp.getSortIndex()) {
                    sortIndex = tmp.getSortIndex();
                }
                if (index == tmp.getIndex()) {
                    index ++;
                }
            }
            result =  insertDevice(deviceBean, index, sortIndex + 1);
        }
        return result;
    }

    private boolean insertDevice(DeviceBean deviceBean, int index, int sortId) {
        boolean result;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // getUniqueId is called again for each column. If it later returned a different value,
            // stored rows would neither decrypt nor match lookups.
            values.put(COLUMN_ADDRESS, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    deviceBean.getMacAddress()));
            values.put(COLUMN_INDEX, index);
            values.put(COLUMN_TYPE, deviceBean.getType());
            values.put(COLUMN_ENCRYPTION, deviceBean.isEncryptionVersion() ? 1 : 0);
            // The stored name gets the index appended after a space; for example, name "Lock" with
            // index 3 is saved as "Lock 3".
            values.put(COLUMN_LOCK_NAME, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    deviceBean.getLockName() + " " + index));
            values.put(COLUMN_CARD_ID, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    deviceBean.getCardID()));
            // A new row is never the default key; only modifyDevice can set this flag.
            values.put(COLUMN_DEFAULT_KEY, 0);
            values.put(COLUMN_SORT, sortId);

            // Keys are joined with single spaces, so ["a", "b"] becomes "a b". extractDeviceData
            // splits on spaces, so a key that contains a space would come back as separate keys.
            StringBuilder builder = new StringBuilder();
            ArrayList<String> ekeys = deviceBean.geteKeys();
            for (int i = 0; i < ekeys.size(); i++) {
                builder.append(ekeys.get(i));
                if(i != (ekeys.size() - 1)) {
                    builder.append(" ");
                }
            }
            values.put(COLUMN_eKEY, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    builder.toString()));
            long resultID = db.insert(TABLE_NAME, null, values);
            db.close();
            // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
            result = resultID != -1;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Rows come back in _id order. Unlike the lookups below, this method has no catch, so a
     * database error reaches the caller.
     */
    public ArrayList<DeviceBean> getAllDevices() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        ArrayList<DeviceBean> deviceBeans = new ArrayList<>();
        DeviceBean deviceBean;
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, "_id");
        boolean hasNext = cursor.moveToFirst();
        if (hasNext) {
            do {
                // extractDeviceData returns null for a row it cannot decode; such rows are left
                // out.
                deviceBean = extractDeviceData(cursor);
                if (deviceBean != null) {
                    deviceBeans.add(deviceBean);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return deviceBeans;
    }

    public DeviceBean getDeviceByMacAddress(String macAddress) {
        DeviceBean deviceBean = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            // A row is found only if encrypt gives the same output for this address and key as it
            // did when the row was written.
            Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ADDRESS + " =? ", new String[]
                    {Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), macAddress)}, null, null, null);
            boolean hasNext = cursor.moveToFirst();
            if (hasNext) {
                // When several rows match, the last one read is kept, and it is null if that row
                // fails to decode.
                do {
                    deviceBean = extractDeviceData(cursor);
                } while (cursor.moveToNext());
            } else {
                deviceBean = null;
            }
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
            deviceBean = null;
        }
        return deviceBean;
    }

    public DeviceBean getDeviceByCardID(String cardId) {
        DeviceBean deviceBean = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            // Uses the same ciphertext match as getDeviceByMacAddress, applied to the card id
            // column.
            Cursor cursor = database.query(TABLE_NAME, null, COLUMN_CARD_ID + " =? ", new String[]
                    {Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext), cardId)}, null, null, null);
            boolean hasNext = cursor.moveToFirst();
            if (hasNext) {
                do {
                    deviceBean = extractDeviceData(cursor);
                } while (cursor.moveToNext());
            } else {
                deviceBean = null;
            }
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
            deviceBean = null;
        }
        return deviceBean;
    }

    /**
     * Returns null if reading or decrypting any column throws; getAllDevices relies on this to
     * skip such rows.
     */
    private DeviceBean extractDeviceData(Cursor cursor) {
        DeviceBean deviceBean;
        try {
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            String macAddress = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex
                    (COLUMN_ADDRESS)));
            String lockName = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex
                    (COLUMN_LOCK_NAME)));
            int type = cursor.getInt(cursor.getColumnIndex
                    (COLUMN_TYPE));
            int index = cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX));
            int encryption = cursor.getInt(cursor.getColumnIndex(COLUMN_ENCRYPTION));
            String cardID = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex(COLUMN_CARD_ID)));
            // Only a stored 1 counts as true; insertDevice writes 0, and modifyDevice writes 0 or
            // 1.
            boolean defaultKey = cursor.getInt(cursor.getColumnIndex(COLUMN_DEFAULT_KEY)) == 1;
            int sortId = cursor.getInt(cursor.getColumnIndex(COLUMN_SORT));
            ArrayList<String> eKey = new ArrayList<>();
            String ekeyString = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(mContext), cursor.getString(cursor.getColumnIndex(COLUMN_eKEY)));
            // Splitting "" yields one empty piece, which the check below drops, so a row stored
            // with no keys reads back as an empty list.
            String[] eKeys = ekeyString.split(" ");
            for (int i = 0; i < eKeys.length; i++) {
                if (!eKeys[i].equals("")) {
                    eKey.add(eKeys[i]);
                }
            }

            deviceBean = new DeviceBean();
            deviceBean.setMacAddress(macAddress);
            deviceBean.setType(type);
            deviceBean.setIndex(index);
            deviceBean.setLockName(lockName);
            deviceBean.setEncryptionVersion(encryption == 1);
            deviceBean.setCardID(cardID);
            deviceBean.setDefaultKey(defaultKey);
            deviceBean.seteKeys(eKey);
            deviceBean.set_id(_id);
            deviceBean.setSortIndex(sortId);
        } catch (Exception e) {
            deviceBean = null;
        }
        return deviceBean;
    }

    /**
     * Deletes by _id only, so the bean must come from a read of this table. A bean built with new
     * has _id 0, which AUTOINCREMENT never assigns, so nothing is deleted.
     */
    public boolean deleteDevice(DeviceBean deviceBean) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            int ret = db.delete(TABLE_NAME, "_id = ? ", new String[] {deviceBean.get_id() + ""});
            db.close();
            return ret != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overwrites every column of the row whose _id matches the bean, using the bean's current
     * values. The lock name is stored as given, without the index suffix that insertDevice adds.
     * Returns false when no row has that _id or when writing throws.
     */
    public boolean modifyDevice(DeviceBean deviceBean) {
        boolean result ;
        try{
            ContentValues values = new ContentValues();
            values.put(COLUMN_ADDRESS, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    deviceBean.getMacAddress()));
            values.put(COLUMN_LOCK_NAME, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    deviceBean.getLockName()));
            values.put(COLUMN_TYPE, deviceBean.getType());
            values.put(COLUMN_INDEX, deviceBean.getIndex());
            values.put(COLUMN_ENCRYPTION, deviceBean.isEncryptionVersion() ? 1 : 0);
            values.put(COLUMN_CARD_ID, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    deviceBean.getCardID()));
            values.put(COLUMN_DEFAULT_KEY, deviceBean.isDefaultKey() ? 1 : 0);
            values.put(COLUMN_SORT, deviceBean.getSortIndex());
            StringBuilder builder = new StringBuilder();
            ArrayList<String> ekeys = deviceBean.geteKeys();
            for (int i = 0; i < ekeys.size(); i++) {
                builder.append(ekeys.get(i));
                if(i != (ekeys.size() - 1)) {
                    builder.append(" ");
                }
            }
            values.put(COLUMN_eKEY, Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(mContext),
                    builder.toString()));
            SQLiteDatabase db = getWritableDatabase();
            int count = db.update(TABLE_NAME, values, "_id = ?", new String[]{"" + deviceBean.get_id()});
            result = count != 0;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * Looks up locks by MAC address and guards by card id; any other type code gives false.
     */
    public boolean isDeviceExists (String identification, int type) {
        DeviceBean deviceBean = null;
        switch (type) {
            case Constants.TYPE_LOCK:
                deviceBean = getDeviceByMacAddress(identification);
                break;
            case Constants.TYPE_GUARD:
                deviceBean = getDeviceByCardID(identification);
                break;
            default:

                break;
        }
        return deviceBean != null;
    }

    /**
     * Counts rows of the lock or guard type; any other code returns 0 without querying.
     */
    public int getDeviceCountByType(int type) {
        if (type == Constants.TYPE_GUARD || type == Constants.TYPE_LOCK) {
            // SQL 语句
            String sql= "SELECT COUNT(*) FROM device WHERE device_type = " + type;
            int count;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                // COUNT(*) always returns exactly one row, so the first row holds the count even
                // when no device matches.
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            } else {
                count = 0;
                cursor.close();
            }

            return count;
        }
        return 0;
    }

}
