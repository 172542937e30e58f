/*
 * An empty interface with no members, so any class may implement it.
 */
package com.raltalor.purple.android.ui.web

interface DisplayMode
