/*
 * Two styles, LIST and GRID, looked up by name ignoring case, so "grid" gives GRID.
 */
package com.raltalor.purple.android.kiosk.purple.model

enum class TocStyle {
    LIST, GRID;

    companion object {
        /**
         * An unknown name gives [LIST].
         */
        fun fromName(name: String): TocStyle = entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: LIST
    }
}
