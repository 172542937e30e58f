/*
 * Wraps one private shared-preferences file with string reads, writes and removals.
 */
package persistence

import android.content.Context

/**
 * The app's persisted data, kept in shared preferences.
 */
class PersistentDataService(context: Context) {
    private val preferences = context.getSharedPreferences("purple", Context.MODE_PRIVATE)

    fun getString(key: String, default: String?): String? = preferences.getString(key, default)

    /**
     * apply() saves to disk asynchronously, but later reads through preferences see the new value
     * at once.
     */
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()
}
