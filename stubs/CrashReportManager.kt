// Stand-in for crash reporting, which is outside this program: it logs each report.
package com.raltalor.purple.android.app

import android.util.Log

object CrashReportManager {
    fun logException(message: String, e: Throwable) {
        Log.e("CrashReportManager", message, e)
    }
}
