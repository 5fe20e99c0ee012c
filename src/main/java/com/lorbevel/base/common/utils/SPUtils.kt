/*
 * Reads and writes simple values in one private SharedPreferences file, and uses that store to
 * remember the calendar day on which a key was last marked. updateToday stores today's date as
 * "yyyy/MM/dd" text under a key, and isDifferentDay compares that stored text with today's text.
 * The getters return the default when the context is null. put stores only String, Boolean, Int or
 * Long values and still applies the edit for any other value.
 */
package com.lorbevel.base.common.utils

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date

object SPUtils {
    /**
     * SharedPerferences 文件
     */
    private const val APP_SETTING = "app_setting"

    /**
     * Compares text only, so the key should be written by updateToday with the same pattern; a key
     * never written, or one holding other text, counts as a different day.
     */
    fun isDifferentDay(context:Context, key: String):Boolean {
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
        val today = simpleDateFormat.format(Date())
        return getString(context,key,"") != today
    }


    /**
     * Call this after handling a new day so later isDifferentDay calls with the same key return
     * false until the date text changes.
     */
    fun updateToday(context:Context,key: String) {
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
        val today = simpleDateFormat.format(Date())
        put(context, key, today)
    }



    /**
     * A null context returns defValue without opening the file, and getInt, getLong and getBoolean
     * follow the same pattern; reading a key that put stored with another type throws
     * ClassCastException from SharedPreferences.
     */
    fun getString(context: Context?, key: String?, defValue: String = ""): String {
        if (context != null) {
            val sp = context.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE)
            return sp?.getString(key, defValue) ?: defValue
        }
        return defValue
    }

    fun clearSP(context: Context){
        val sp = context.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE)
        // commit writes synchronously, unlike the apply used by the put methods, so the file is
        // already cleared when this returns.
        sp?.edit()?.clear()?.commit()
    }

    fun getInt(context: Context?, key: String?, defValue: Int = 0): Int {
        if (context != null) {
            val sp = context.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE)
            return sp?.getInt(key, defValue) ?: defValue
        }
        return defValue
    }

    fun getLong(context: Context?, key: String?, defValue: Long = 0L): Long {
        if (context != null) {
            val sp = context.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE)
            return sp?.getLong(key, defValue) ?: defValue
        }
        return defValue
    }

    fun getBoolean(context: Context?, key: String?, defValue: Boolean = false): Boolean {
        if (context != null) {
            val sp = context.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE)
            return sp?.getBoolean(key, defValue) ?: defValue
        }
        return defValue
    }

    fun putBoolean(context: Context?, key: String?, value: Boolean = false) {
        if (context != null) {
            val sp = context.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE)
            sp?.edit()?.putBoolean(key, value)?.apply()
        }
    }

    /**
     * Only String, Boolean, Int and Long values are written; a null value or any other type leaves
     * the editor unchanged, so apply stores nothing.
     */
    fun put(context: Context?, key: String?, value: Any?) {
        if (context != null) {
            val sp = context.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE).edit()
            when (value) {
                is String -> sp.putString(key, value)
                is Boolean -> sp.putBoolean(key, value)
                is Int -> sp.putInt(key, value)
                is Long -> sp.putLong(key, value)
            }
            sp.apply()
        }
    }
}
