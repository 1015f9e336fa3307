/*
 * Wraps Android SharedPreferences in two separate storage schemes. write, getString, getInt and
 * the listener methods all use one fixed preference file, SHARED_TABLE, with ordinary keys inside
 * it. The setSharedPreferencesValueTo*, getSharedPreferencesValueTo* and clear methods use keyName
 * both as the file name and as the key, so each value lives in its own file. A value stored
 * through one scheme cannot be read back through the other. Every write uses commit(), which runs
 * on the calling thread and ignores the boolean result.
 */
package com.camera.smartring.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    public static final String TAG = "SharedPreferencesUtil";
    // 存放配置的表
    public static final String SHARED_TABLE = "GameBox1";

    /**
     * 向SharedPreferences中写入VALUE字段
     */
    public static void write(Context context, String key, String value) {
        // A later write of the same key through the int overload replaces the String. After that,
        // getString on the key throws ClassCastException.
        SharedPreferences mySharedPreferences = context.getSharedPreferences(
                SHARED_TABLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 向SharedPreferences中写入VALUE字段
     */
    public static void write(Context context, String key, int value) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(
                SHARED_TABLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取 String 值
     */
    public static String getString(Context context, String key) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(
                SHARED_TABLE, Context.MODE_PRIVATE);
        // A missing key returns "". A caller therefore cannot tell an absent value from a stored
        // empty string.
        return mySharedPreferences.getString(key, "");
    }

    public static int getInt(Context context, String key) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(
                SHARED_TABLE, Context.MODE_PRIVATE);
        // -1 marks a missing key, so a stored -1 looks the same as no value.
        return mySharedPreferences.getInt(key, -1);
    }


    /**
     * 注册值变化监听器
     */
    public static void registerChangeListener(Context context,
                                              SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // A null listener is ignored. SharedPreferences keeps only a weak reference to the
        // listener, so the caller must hold it strongly or it may stop receiving callbacks. Only
        // changes to keys in SHARED_TABLE are reported.
        if (listener != null) {
            SharedPreferences mySharedPreferences = context.getSharedPreferences(
                    SHARED_TABLE, Context.MODE_PRIVATE);
            mySharedPreferences
                    .registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * 注销值变化监听器
     */
    public static void unregisterChangeListener(Context context,
                                                SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The same listener instance that was registered must be passed here. Removing a listener
        // that was never registered does nothing.
        if (listener != null) {
            SharedPreferences mySharedPreferences = context.getSharedPreferences(
                    SHARED_TABLE, Context.MODE_PRIVATE);
            mySharedPreferences
                    .unregisterOnSharedPreferenceChangeListener(listener);
        }
    }


    /**
     * 将要保存的数据以String类型保存
     */
    @SuppressLint("CommitPrefEdits")
    public static void setSharedPreferencesValueToString(String keyName,
                                                         String keyValue, Context context) {
        // Example: ("token", "x") writes key "token" into a preference file also named "token",
        // not into SHARED_TABLE.
        SharedPreferences getPrefer_String = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_String = getPrefer_String.edit();
        editor_String.putString(keyName, keyValue);
        editor_String.commit();
    }


    /**
     * 将要保存的数据以int类型保存
     */
    @SuppressLint("CommitPrefEdits")
    public static void setSharedPreferencesValueToInt(String keyName,
                                                      int keyValue, Context context) {
        SharedPreferences getPrefer_Int = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_Int = getPrefer_Int.edit();
        // An int stored here must be read back with getSharedPreferencesValueToInt. Reading it
        // through another typed getter throws ClassCastException.
        editor_Int.putInt(keyName, keyValue);
        editor_Int.commit();
    }

    /**
     * 将要保存的数据以long类型保存
     */
    @SuppressLint("CommitPrefEdits")
    public static void setSharedPreferencesValueToLong(String keyName,
                                                       long keyValue, Context context) {
        SharedPreferences getPrefer_Int = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_Int = getPrefer_Int.edit();
        // A long needs getSharedPreferencesValueToLong to read it back. The int getter on the same
        // key throws ClassCastException rather than narrowing the value.
        editor_Int.putLong(keyName, keyValue);
        editor_Int.commit();
    }

    /**
     * 将要保存的数据以float类型保存
     */
    @SuppressLint("CommitPrefEdits")
    public static void setSharedPreferencesValueToFloat(String keyName,
                                                        float keyValue, Context context) {
        SharedPreferences getPrefer_Int = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_Int = getPrefer_Int.edit();
        // Read a float back only through getSharedPreferencesValueToFloat.
        editor_Int.putFloat(keyName, keyValue);
        editor_Int.commit();
    }

    /**
     * 将要保存的数据以Boolean类型保存
     */
    @SuppressLint("CommitPrefEdits")
    public static void setSharedPreferencesValueToBoolean(String keyName,
                                                          boolean keyValue, Context context) {
        SharedPreferences getPrefer_Boolean = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_String = getPrefer_Boolean.edit();
        // The same keyName used earlier with another type is overwritten with a boolean.
        editor_String.putBoolean(keyName, keyValue);
        editor_String.commit();
    }


    /**
     * 通过key以String的形式取出value值
     *
     * @param keyName 需要取出的keyName
     */
    public static String getSharedPreferencesValueToString(String keyName,
                                                           Context context, String defValue) {
        String value;
        SharedPreferences sharPrefer = context.getSharedPreferences(keyName,
                Context.MODE_PRIVATE);
        // defValue is returned when either the file named keyName or the key inside it is absent.
        value = sharPrefer.getString(keyName, defValue);
        return value;
    }

    /**
     * 通过key以int的形式取出value值
     *
     * @param keyName 需要取出的keyName
     */
    public static int getSharedPreferencesValueToInt(String keyName,
                                                     Context context, int inte) {
        int value;
        SharedPreferences sharPrefer = context.getSharedPreferences(keyName,
                Context.MODE_PRIVATE);
        // inte is the default returned for a missing key.
        value = sharPrefer.getInt(keyName, inte);
        return value;
    }

    /**
     * 通过key以long的形式取出value值
     *
     * @param keyName 需要取出的keyName
     */
    public static long getSharedPreferencesValueToLong(String keyName,
                                                       Context context, long inte) {
        long value;
        SharedPreferences sharPrefer = context.getSharedPreferences(keyName,
                Context.MODE_PRIVATE);
        // The default passes straight through when the key does not exist.
        value = sharPrefer.getLong(keyName, inte);
        return value;
    }

    /**
     * 通过key以float的形式取出value值
     *
     * @param keyName 需要取出的keyName
     */
    public static float getSharedPreferencesValueToFloat(String keyName,
                                                         Context context, float inte) {
        float value;
        SharedPreferences sharPrefer = context.getSharedPreferences(keyName,
                Context.MODE_PRIVATE);
        // A key stored as some other type throws ClassCastException here.
        value = sharPrefer.getFloat(keyName, inte);
        return value;
    }

    /**
     * 通过key以boolean的形式取出value值
     *
     * @param keyName 需要取出的keyName
     */
    public static boolean getSharedPreferencesValueToBoolean(String keyName,
                                                             Context context, boolean inte) {
        boolean value;
        SharedPreferences sharPrefer = context.getSharedPreferences(keyName,
                Context.MODE_PRIVATE);
        // Returns inte when nothing has been saved under keyName.
        value = sharPrefer.getBoolean(keyName, inte);
        return value;
    }

    /**
     * Removes every key in the file named keyName. In the per-key scheme that is the one value,
     * but passing SHARED_TABLE empties every value written through write.
     */
    public static void clear(String keyName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(keyName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
}
