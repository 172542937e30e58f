package com.raltalor.purple.android

import android.app.Activity
import androidx.navigation.NavController
import androidx.navigation.NavDirections

object NavHostControllerExt {
    /**
     * Opens the login flow; callers may be on any thread, so it navigates on the UI thread.
     */
    fun openLoginFlow(navController: NavController, activity: Activity, directions: NavDirections) {
        // runOnUiThread runs the block at once on the UI thread, and otherwise posts it there.
        activity.runOnUiThread { navController.navigate(directions) }
    }
}
