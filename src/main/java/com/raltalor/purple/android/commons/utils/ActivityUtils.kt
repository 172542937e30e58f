package com.raltalor.purple.android.commons.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object ActivityUtils {
    /**
     * Opens [url] in the app that views it; false when no activity takes it.
     */
    fun openUrl(context: Context, url: String, vararg flags: Int): Boolean = try {
        // Flags are added one by one. A context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK among them, or the start fails.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { flags.forEach { addFlags(it) } })
        true
    } catch (e: ActivityNotFoundException) {
        // Only a missing handler yields false; any other exception propagates.
        false
    }
}
