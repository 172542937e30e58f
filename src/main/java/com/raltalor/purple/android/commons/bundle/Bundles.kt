package com.raltalor.purple.android.commons.bundle

import java.io.Serializable

/**
 * The downloaded content of an issue.
 */
data class ContentBundle(val path: String) : Serializable

interface Content

/**
 * Either field may be null; nothing here requires one of them.
 */
data class SharingProperties(val text: String?, val externalUrl: String?)
