package com.raltalor.purple.android.config

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's settings, kept in the app's default shared preferences.
 */
class SettingsManager(context: Context) {
    /**
     * packageName plus "_preferences" is the same file the framework's default shared preferences
     * use.
     */
    private val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    /**
     * Copied before notifying, so a listener may add another listener during a callback.
     */
    private val listeners = mutableListOf<Listener>()

    // Shared preferences keep their listeners weakly, so this one is held here.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null) listeners.toList().forEach { it.onSettingChanged(key) }
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(changeListener)
    }

    /**
     * The setting as text, whatever type it is stored with; null when it is not set.
     */
    fun getString(key: String): String? = preferences.all[key]?.toString()

    /**
     * Throws ClassCastException if the key holds a value that is not a Boolean. getString reads a
     * value of any type.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    /**
     * apply writes asynchronously. The change listener is called on the main thread.
     */
    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    interface Listener {
        fun onSettingChanged(key: String)
    }
}
