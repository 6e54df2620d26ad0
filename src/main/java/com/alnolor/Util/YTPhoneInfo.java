/*
 * Static helpers that read device and phone state for the rest of the app: SIM presence and
 * counts, signal level, line numbers, default data subscription, network validation, storage paths
 * and the 24-hour setting, plus lookups and inserts in the contacts provider. Most methods fetch a
 * system service from the passed Context and call either a public API or a method found by
 * reflection. Many methods turn a missing permission or an exception into a fallback value (false,
 * 0, -1, "" or null) instead of throwing. insertConstacts uses getContactIdByName to decide
 * whether to add rows to an existing raw contact or create a new one. externalSDCardPath hands off
 * to getPhysicalExternalFilePathAboveM below API 24, and getAvailableSimCardCount takes its loop
 * bound from getSimCardCount.
 */
package com.alnolor.Util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.core.app.ActivityCompat;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class YTPhoneInfo {
    /**
     * Concatenated straight in front of the message text with no separator.
     */
    private static final String TAG = "YTPhoneInfo";
    //判断手机是否插入了sim卡
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        // Starts true, so every SIM state other than ABSENT and UNKNOWN counts as a card being
        // present, including locked or not-ready states such as PIN_REQUIRED. Only the default
        // slot's state is read here.
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                XLog.i(TAG + "SIM卡状态未知");
                break;
        }
        XLog.i(TAG + (result?"有SIM卡":"无SIM卡"));
        return result;
    }
    /**
     * Calls the slot-indexed getSimState(int), found by reflection. The result is true only when
     * that slot reports SIM_STATE_READY, so a PIN-locked card gives false. A lookup or invoke
     * failure prints its trace and leaves false, and the outer Throwable catch turns non-Exception
     * errors into false as well.
     */
    public static boolean isSimCardExist(Context context, int whichCard) {
        try{
                boolean sim_state_ready = false;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                Method getSimState = null;

                getSimState = TelephonyManager.class.getMethod("getSimState",
                        int.class);

                int simState = (Integer) getSimState.invoke(tm, whichCard);
                sim_state_ready = (simState == TelephonyManager.SIM_STATE_READY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sim_state_ready;
        }
        catch(Throwable e)
        {
            return false;
        }
    }
    // 获取手机服务商信息
    public String getProvidersName(Context context) {
        // This is the only instance method here, so callers need a YTPhoneInfo object to use it.
        String ProvidersName = "N/A";
        TelephonyManager telephonyManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator yields the registered network's MCC+MNC digits, for example MCC 460
        // followed by MNC 01. Only the four listed codes map to a name, and any other code leaves
        // "N/A".
        String IMSI = telephonyManager.getNetworkOperator();
        if (IMSI.equals("46000") || IMSI.equals("46002")) {
            ProvidersName = "中国移动";
        } else if (IMSI.equals("46001")) {
            ProvidersName = "中国联通";
        } else if (IMSI.equals("46003")) {
            ProvidersName = "中国电信";
        }
        return ProvidersName;
    }

    /**
     * Treats nIndex as a position in the getAllCellInfo list, not as a slot number. The result is
     * CellSignalStrength.getLevel (0 to 4) for GSM, WCDMA or LTE entries. It is 0 for any other
     * cell type, a null list, missing coarse location permission or any exception.
     */
    public static int getServerCellInfoLevelSimCard(Context context,int nIndex) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return 0;
            }
            List<CellInfo> infos = telephonyManager.getAllCellInfo();
            int level = 0;
            // An index equal to or beyond the list size falls through with level 0; with two
            // entries, for example, nIndex 2 returns 0.
            if (infos != null && infos.size() > nIndex) {
                CellInfo info = infos.get(nIndex);
                if (info instanceof CellInfoGsm) {
                    level = ((CellInfoGsm) info).getCellSignalStrength().getLevel();
                } else if (info instanceof CellInfoWcdma) {
                    level = ((CellInfoWcdma) info).getCellSignalStrength().getLevel();
                } else if (info instanceof CellInfoLte) {
                    level = ((CellInfoLte) info).getCellSignalStrength().getLevel();
                }
            }
            return level;
        } catch (Exception e) {
            XLog.e(TAG + "getServerCellInfoLevelSimCard", e);
            return 0;
        }
    }
    static int getServerCellInfoOnOlderDevices(Context context,TelephonyManager tm, int nSimId)
    {
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
            GsmCellLocation gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
        }
        catch(Throwable e)
        {

        }
        return 0;
    }
    public static int getPhoneCount(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reports how many SIM slots the modem supports, whether or not cards are inserted; the
        // call needs API 23.
        return telephonyManager.getPhoneCount();
    }
    // 获取SIM卡的数量
    public static int getSimCardCount(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> telephonyClass = telephony.getClass();
        // Stays -1 when the reflective call throws one of the three caught exceptions. A caller
        // that loops up to this count, as getAvailableSimCardCount does, then runs zero
        // iterations.
        int simNum = -1;
        Method getMethod = null;
        try
        {
            // getSimCount is looked up by name on the runtime TelephonyManager class and invoked
            // with no arguments.
            getMethod = telephonyClass.getMethod("getSimCount");
            getMethod.setAccessible(true);
            simNum = (Integer) getMethod.invoke(telephony);
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return simNum ;
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getAvailableSimCardCount(Context context) {
        // 统计已激活的SIM卡数量，API 22以下按1张计算
        int cardId = 1 ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
            cardId = 0 ;
            // getSimCardCount is re-evaluated on every iteration. Each slot index with an active
            // subscription adds one: two slots with only slot 1 active give 1, and a count of -1
            // gives 0.
            for (int i = 0; i < getSimCardCount(context); i++)
            {
                // Without READ_PHONE_STATE it requests the permission and returns 0 at once, so
                // the count must be asked for again after the grant. The request code 100 comes
                // back in the Activity's onRequestPermissionsResult. The cast requires context to
                // be an Activity on this path, otherwise a ClassCastException propagates.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
                    return 0;
                }
                SubscriptionInfo mSubscriptionInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(i);
                if (mSubscriptionInfo != null)
                {
                    cardId++;
                }
            }
        }
        return cardId ;
    }

    public static int getDefaultDataID(Context context)
    {
        SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
        int dataID = 0;
        Method subsidMethod = null;
        try {
            // getDeclaredMethod finds getDefaultDataSubId only if it is declared on the exact
            // runtime class of the SubscriptionManager. Otherwise the stack trace is printed and 0
            // is returned.
            subsidMethod = mSubscriptionManager.getClass().getDeclaredMethod("getDefaultDataSubId");
            if (subsidMethod != null) {
                dataID = (Integer) subsidMethod.invoke(mSubscriptionManager);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return dataID;
    }
    /**
     * 获取本机native号码
     * */
    public static String getNativePhoneNumber(Context context,int simcardID) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String NativePhoneNumber = telephonyManager.getLine1Number();
        return NativePhoneNumber;
    }
    /**
     * 获取本机native号码
     * */
    public static String getLine1PhoneNumber(Context context,int nSlot) {
        String NativePhoneNumber = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        Class<?> telephonyClass = telephonyManager.getClass();
        Method getMethod = null;

        try
        {
            // Invokes the getLine1Number(int) overload by reflection, passing nSlot straight
            // through. Any failure is logged together with the slot and leaves "", while a
            // successful call can still return null.
            getMethod = telephonyClass.getDeclaredMethod("getLine1Number",int.class);
            NativePhoneNumber = (String) getMethod.invoke(telephonyManager,nSlot);
        }
        catch (Exception e)
        {
            XLog.e("getLine1PhoneNumber: " + nSlot + " Crash",e);
        }
        return NativePhoneNumber;
    }
    /**
     * 判断是否存在sdcard
     * */
    public static boolean sdCardIsAvailable() {
        // True only when primary external storage is in MEDIA_MOUNTED state and its root reports
        // canWrite. MEDIA_MOUNTED_READ_ONLY and every other state return false.
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED)) //判断sdcard是否存在
        {
            File sdDir = new File(Environment.getExternalStorageDirectory().getPath());//获取根目录
            boolean bWriteAble = sdDir.canWrite();
            return bWriteAble;
        }
        return false;
    }

    public static boolean get24HourMode(final Context context) {
        return DateFormat.is24HourFormat(context);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isNetworkConnected() {
        try {
            // On API 23 and above, the result is true only when the active network carries
            // NET_CAPABILITY_VALIDATED, meaning the system confirmed it reaches the internet. Null
            // capabilities give false. Below API 23, and after any thrown error, the method
            // returns true, so an unknown state counts as connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) ContextUtils.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities network_capabilities =
                        connectivityManager.getNetworkCapabilities(network);
                return network_capabilities != null && network_capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            return true;
        }
        catch(Throwable e)
        {

        }
        return true;
    }

    /**
     * 获取外置SD卡路径
     */
    public static String externalSDCardPath() {
        // StorageManager.getStorageVolumes exists only from API 24 (N), so older releases take the
        // path from getPhysicalExternalFilePathAboveM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return getPhysicalExternalFilePathAboveM();
        }
        try{

            String mPath = "";
            try{
                StorageManager sm = (StorageManager) ContextUtils.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> volumes = sm.getStorageVolumes();

                // getPath and isRemovable are fetched by reflection once and reused for each
                // volume. The first volume that reports removable wins: for volumes [internal,
                // removable card], the card's path is returned. With no removable volume, or on an
                // exception, the result is "".
                Class<?> clazz = Class.forName("android.os.storage.StorageVolume");

                Method getPath = clazz.getDeclaredMethod("getPath");
                Method isRemovable = clazz.getDeclaredMethod("isRemovable");

                getPath.setAccessible(true);
                isRemovable.setAccessible(true);
                for (int i = 0; i < volumes.size(); i++) {
                    StorageVolume volume = volumes.get(i);
                    String path = (String) getPath.invoke(volume);
                    Boolean isRemoveble = (Boolean) isRemovable.invoke(volume);
                    if (isRemoveble) {
                        XLog.i("YTPhoneInfoexternalSDCardPath mPath is === " + path + "isRemoveble == " + isRemoveble);
                        return path;
                    }
                }
            }catch (Exception e){
                XLog.e("YTPhoneInfo externalSDCardPath e == " + e.getMessage());
            }
            return mPath;
        }catch(Throwable e)
        {
            return "";
        }
    }

    private static String getPhysicalExternalFilePathAboveM() {
        String mPath = "";
        try{
            try{
                // Builds Environment.UserEnvironment for the current user id and calls its
                // getExternalDirs. It then keeps the first directory that
                // Environment.isExternalStorageRemovable reports as removable.
                Class<?> clazz = Class.forName("android.os.Environment$UserEnvironment");
                Method mMethodGetDirs = clazz.getDeclaredMethod("getExternalDirs");
                mMethodGetDirs.setAccessible(true);
                // 通过反射调用系统hide的方法
                Class<?> userHandle = Class.forName("android.os.UserHandle");
                Method getCallingMethod = userHandle.getDeclaredMethod("myUserId");
                getCallingMethod.setAccessible(true);
                // myUserId is static, so the object handed to invoke is ignored.
                int user = (int) getCallingMethod.invoke(UserHandle.class);

                Constructor<?> mConstructor = clazz.getDeclaredConstructor(int.class);
                Object userEnvironment = mConstructor.newInstance(user);
                File[] fileList = (File[]) mMethodGetDirs.invoke(userEnvironment);

                // The loop stops at the first removable directory. If reflection or
                // isExternalStorageRemovable throws, the exception is logged and the path found so
                // far, normally "", is returned.
                for (int i = 0; i < fileList.length; i++) {
                    if (Environment.isExternalStorageRemovable(fileList[i]))
                    {
                        mPath = fileList[i].getPath();
                        XLog.i("YTPhoneInfogetPhysicalExternalFilePathAboveM mPath is === " + mPath );
                        break;
                    }
                }

            }catch (Exception e){
                XLog.e("YTPhoneInfogetPhysicalExternalFilePathAboveM",e);
            }
            return mPath;
        }
        catch(Throwable e)
        {
            return mPath;
        }
    }

    /**
     * 根据号码查找联系人ID
     */
    public static String getContactId(Context context, String contactName) {
        // Scans every contact id and, for each one, queries that contact's data rows whose data1
        // equals contactName exactly. data1 holds the number on phone rows and the display name on
        // structured-name rows, so either kind can match. This costs one query per contact, and
        // null is returned when nothing matches.
        Uri uri = Uri.parse("content://com.android.contacts/contacts");//联系人Uri；
        ContentResolver resolver = context.getContentResolver();
        //查询所有联系人的_id
        Cursor cursor = resolver.query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursor == null) return null;
        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            //查询data表
            Uri uri2 = Uri.parse("content://com.android.contacts/contacts/" + id + "/data");
            // If a per-contact query returns null, the outer cursor is closed and null is returned
            // at once, without checking the remaining contacts.
            Cursor cursor2 = resolver.query(uri2, new String[]{"data1"}, "data1=?", new String[]{contactName}, null);
            if (cursor2 == null) {
                cursor.close();
                return null;
            }
            while (cursor2.moveToNext()){
                String number = null;
                int column_index = 0;

                // Compares each projected column value with contactName. Because the query already
                // filtered on data1, the first returned row matches. Both cursors are then closed
                // and that contact's _ID string is returned.
                for(int n =0;n < cursor2.getColumnCount();n ++) {
                    number = null;
                    column_index = 0;
                    column_index = n;
                    String title = cursor2.getColumnName(n);
                    try
                    {
                        number = cursor2.getString(column_index);
                        if(number != null && number instanceof String && number.equals(contactName))
                        {
                            cursor2.close();
                            cursor.close();
                            return id;
                        }
                    }
                    catch(Exception e)
                    {

                    }
                }

            }
            cursor2.close();
        }
        cursor.close();
        return null;
    }
    public static long getContactIdByName(Context context, String name) {
        long contactId = -1;
        try
        {
            // Matches only phone rows whose DISPLAY_NAME equals name exactly, so a contact with
            // that name but no phone number is not found. The first match's id is returned. The
            // result is -1 when nothing matches or the query throws, which includes a null cursor
            // failing on moveToFirst.
            String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " =?";
            // 插入联系人时数据行要挂在原始联系人（raw contact）上，所以取它的 id
            String[] projection = {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};

            Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, selection, new String[]{name}, null);

            if (cursor.moveToFirst())
                 contactId = cursor.getLong(0);
            cursor.close();
            return contactId;
        }
        catch(Exception e)
        {
            XLog.e("YTPhoneInfogetContactIdByName ",e);
        }
        catch(Throwable e)
        {

        }
        return contactId;
    }

    public static boolean insertConstacts(Context context,String number,String name,String company) {

        try {
            ContentValues values = new ContentValues();

            // A positive id means a raw contact with that display name and a phone row already
            // exists, and the new rows are added to it. Otherwise an empty raw contact is inserted
            // and its id is parsed from the returned Uri; a null Uri throws there and the method
            // returns false.
            Long rawContactId = getContactIdByName(context, name);
            if (rawContactId > 0) {

            } else {
                Uri rawContactUri = context.getContentResolver().insert(
                        Uri.parse("content://com.android.contacts/raw_contacts"),
                        values);
                rawContactId = ContentUris.parseId(rawContactUri);
            }
            //往data表入姓名数据
            Uri uri = Uri.parse("content://com.android.contacts/data");
            ContentResolver resolver = context.getContentResolver();
            values.clear();


            // Add Name
            values.clear();
            // values is cleared before each row so that columns from the previous MIME type are
            // not carried into the next insert. Every data row needs RAW_CONTACT_ID and MIMETYPE.
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);//内容类型
            values.put(StructuredName.GIVEN_NAME, name);
            resolver.insert(uri, values);

            //往data表入电话数据
            values.clear();
            // Add phone numbers
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(uri, values);

            // The organization row, typed as work, is added only for a non-null, non-empty
            // company.
            if (!TextUtils.isEmpty(company)) {
                // Add organizations
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
                values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
                resolver.insert(uri, values);
            }
            // Only a thrown exception yields false. A data insert that returns null still ends
            // here with true.
            return true;
        }
        catch(Exception e)
        {
            XLog.e("YTPhoneInfoinsertConstacts Exception:",e);
        }
        catch(Throwable e)
        {

        }
        return false;
    }


    public static boolean isThePhoneExist(Context context, String checkPhone){
        /**
         * 根据查询手机号，判断是否存在
         */
        Cursor cursor = null;
        try {
            // Queries the provider's phones filter path with checkPhone appended. The provider
            // applies that filter to phone numbers and display names, so a match need not be an
            // exact string match.
            Uri phoneUri = Uri.parse("content://com.android.contacts/data/phones/filter/" + checkPhone);
            cursor = context.getContentResolver().query(phoneUri,
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                    null,
                    null,
                    null);
            // True as soon as one row comes back. A null cursor throws on moveToFirst and ends in
            // false, and the finally block closes any cursor that was opened.
            if (cursor.moveToFirst()) {
                if(cursor != null) {
                    cursor.close();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


}
