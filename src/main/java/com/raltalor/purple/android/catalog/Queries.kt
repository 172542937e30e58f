/*
 * Holds the immutable parameter sets for each catalog GraphQL query that QueryProvider returns.
 * Most of them carry the AppInfo, DeviceInfo and SubscriptionInput trio; SubscriptionCodesQuery
 * and ProductAssignmentQuery have no SubscriptionInput. An Optional follows Apollo's rule: Absent
 * leaves a variable unset and Present sends it, and toOptional turns a null into Absent. Where a
 * query pages, first bounds the count and after is the cursor.
 */
package com.raltalor.purple.android.catalog

import com.apollographql.apollo.api.Optional
import com.raltalor.purple.android.catalog.type.AssignmentMode
import com.raltalor.purple.android.catalog.type.SearchResultSortCriteria
import com.raltalor.purple.android.catalog.type.AppInfo
import com.raltalor.purple.android.catalog.type.CategoryComparator
import com.raltalor.purple.android.catalog.type.CategoryFilter
import com.raltalor.purple.android.catalog.type.ConsumeOptions
import com.raltalor.purple.android.catalog.type.DeviceInfo
import com.raltalor.purple.android.catalog.type.IssueComparator
import com.raltalor.purple.android.catalog.type.IssueFilter
import com.raltalor.purple.android.catalog.type.PublicationFilter
import com.raltalor.purple.android.catalog.type.PublicationProductFilter
import com.raltalor.purple.android.catalog.type.PublicationSort
import com.raltalor.purple.android.catalog.type.Receipt
import com.raltalor.purple.android.catalog.type.SubscriptionFilter
import com.raltalor.purple.android.catalog.type.SubscriptionInput

/**
 * The filter is required, and there is no first, so the cursor is the only optional field.
 */
data class IssueQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val filter: IssueFilter,
    val after: Optional<String>
)

/**
 * Pages at two levels: first and after for the publications, and issuesFirst and issuesAfter for
 * the issues listed with them. includeIssues is a plain Boolean, so unlike the Optional fields it
 * is always sent.
 */
data class PublicationsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val filter: Optional<PublicationFilter>,
    val sort: Optional<List<PublicationSort>>,
    val first: Optional<Int>,
    val after: Optional<String>,
    val includeIssues: Boolean,
    val filterIssues: Optional<IssueFilter>,
    val sortIssues: Optional<List<IssueComparator>>,
    val issuesFirst: Optional<Int>,
    val issuesAfter: Optional<String>
)

/**
 * receipts is required but may be an empty list; consumeOptions is the only optional field.
 */
data class ConsumeQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val receipts: List<Receipt>,
    val consumeOptions: Optional<ConsumeOptions>
)

data class IssuesQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val filter: IssueFilter,
    val first: Optional<Int>,
    val after: Optional<String>
)

/**
 * Matches PublicationsQuery field for field, with category filter and comparators in place of the
 * publication ones. Its nested sort is named issuesSort, while PublicationsQuery names it
 * sortIssues.
 */
data class CategoriesQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val filter: Optional<CategoryFilter>,
    val sort: Optional<List<CategoryComparator>>,
    val first: Optional<Int>,
    val after: Optional<String>,
    val includeIssues: Boolean,
    val filterIssues: Optional<IssueFilter>,
    val issuesSort: Optional<List<IssueComparator>>,
    val issuesFirst: Optional<Int>,
    val issuesAfter: Optional<String>
)

/**
 * Filters by publication product and carries its own count and filter for the unlockable issues,
 * besides the usual page fields.
 */
data class UnlockableIssuesQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val filter: Optional<PublicationProductFilter>,
    val unlockableIssueCount: Optional<Int>,
    val unlockableIssuesFilter: Optional<IssueFilter>,
    val first: Optional<Int>,
    val after: Optional<String>
)

/**
 * query is the only required search input. Every flag and the sort criteria are Optional and stay
 * unset when Absent.
 */
data class SearchQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val query: String,
    val findAll: Optional<Boolean>,
    val fuzzy: Optional<Boolean>,
    val sortPages: Optional<Boolean>,
    val sortBy: Optional<SearchResultSortCriteria>,
    val issueFilter: Optional<IssueFilter>,
    val first: Optional<Int>,
    val after: Optional<String>
)

/**
 * There is no SubscriptionInput here; the codes go in directly as a required list.
 */
data class SubscriptionCodesQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionCodes: List<String>
)

data class SubscriptionQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val subscriptionFilter: Optional<SubscriptionFilter>,
    val first: Optional<Int>,
    val after: Optional<String>
)

/**
 * The account is identified by a plain accountId. AssignmentMode here is the catalog.type enum, a
 * separate type from the one in the account package.
 */
data class ProductAssignmentQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val accountId: String,
    val assignmentMode: AssignmentMode
)

data class IssueComparatorsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val issueFilter: Optional<IssueFilter>,
    val issueComparators: Optional<List<IssueComparator>>,
    val first: Optional<Int>,
    val after: Optional<String>
)

data class ProductQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput,
    val productId: String
)

/**
 * Carries only the common context, with no filter or paging.
 */
data class SettingsQuery(
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val subscriptionInput: SubscriptionInput
)
