package com.raltalor.purple.android.tracking

import logging.LoggerHolder

/**
 * Keeps the tracking flags and logs each tracked event.
 */
class TrackingManager {
    companion object : LoggerHolder()

    private val flags = mutableMapOf<String, Boolean>()

    fun track(event: Any) {
        /**
         * Logs the event's class name with every flag set so far; it sends nothing.
         */
        logger.info { "Track ${event.javaClass.simpleName} $flags" }
    }

    fun setFlag(name: String, value: Boolean) {
        flags[name] = value
    }
}
