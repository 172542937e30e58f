/*
 * Defines the GraphQL input shapes. AppInfo, DeviceInfo and SubscriptionInput carry fields, while
 * the filter, sort, receipt and option classes are declared with no properties.
 */
package com.raltalor.purple.android.catalog.type

import com.apollographql.apollo.api.Optional

data class AppInfo(
    val appId: String,
    val version: String,
    val apiKey: Optional<String>,
    val preview: Optional<Boolean>
)

data class DeviceInfo(
    val deviceId: String,
    val locale: String,
    val platform: String,
    val deviceModel: String,
    val deviceOs: String,
    val smallestScreenWidthDP: Optional<Int>
)

/**
 * Every field is Optional, so any mix of entitlement id, codes and user id can be set.
 */
data class SubscriptionInput(
    val entitlementId: Optional<String>,
    val subscriptionCodes: Optional<List<String>>,
    val userId: Optional<String>
)

class IssueFilter

class IssueComparator

class PublicationFilter

class PublicationProductFilter

class PublicationSort

class CategoryFilter

class CategoryComparator

class SubscriptionFilter

class Receipt

class ConsumeOptions
