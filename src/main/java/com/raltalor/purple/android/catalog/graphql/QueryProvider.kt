/*
 * Declares the factory that turns nullable Kotlin arguments into the catalog query parameter sets,
 * with one method per query type, together with the toOptional helper. Callers pass only the
 * filter, sort and paging values. No method takes the app, device and subscription context, so the
 * implementation fills that context into each result. toOptional maps a null argument to Absent,
 * which leaves that variable unset in the request.
 */
package com.raltalor.purple.android.catalog.graphql

import com.apollographql.apollo.api.Optional
import com.raltalor.purple.android.catalog.CategoriesQuery
import com.raltalor.purple.android.catalog.ConsumeQuery
import com.raltalor.purple.android.catalog.IssueComparatorsQuery
import com.raltalor.purple.android.catalog.IssueQuery
import com.raltalor.purple.android.catalog.IssuesQuery
import com.raltalor.purple.android.catalog.ProductAssignmentQuery
import com.raltalor.purple.android.catalog.ProductQuery
import com.raltalor.purple.android.catalog.PublicationsQuery
import com.raltalor.purple.android.catalog.SearchQuery
import com.raltalor.purple.android.catalog.SettingsQuery
import com.raltalor.purple.android.catalog.SubscriptionCodesQuery
import com.raltalor.purple.android.catalog.SubscriptionQuery
import com.raltalor.purple.android.catalog.UnlockableIssuesQuery
import com.raltalor.purple.android.catalog.type.AssignmentMode
import com.raltalor.purple.android.catalog.type.SearchResultSortCriteria
import com.raltalor.purple.android.catalog.type.CategoryComparator
import com.raltalor.purple.android.catalog.type.CategoryFilter
import com.raltalor.purple.android.catalog.type.ConsumeOptions
import com.raltalor.purple.android.catalog.type.IssueComparator
import com.raltalor.purple.android.catalog.type.IssueFilter
import com.raltalor.purple.android.catalog.type.PublicationFilter
import com.raltalor.purple.android.catalog.type.PublicationProductFilter
import com.raltalor.purple.android.catalog.type.PublicationSort
import com.raltalor.purple.android.catalog.type.Receipt
import com.raltalor.purple.android.catalog.type.SubscriptionFilter

/**
 * Builds the catalog's GraphQL queries.
 */
interface QueryProvider {
    /**
     * issueFilter is required, and only the cursor may be null, as in IssueQuery.
     */
    fun issue(issueFilter: IssueFilter, after: String?): IssueQuery

    /**
     * Nine arguments in two paging pairs: first and after for the publications, and issueFirst and
     * issueAfter for the nested issues.
     */
    fun publications(
        publicationFilter: PublicationFilter?,
        sort: List<PublicationSort>?,
        first: Int?,
        after: String?,
        includeIssues: Boolean,
        issueFilter: IssueFilter?,
        issueComparators: List<IssueComparator>?,
        issueFirst: Int?,
        issueAfter: String?
    ): PublicationsQuery

    /**
     * consumeOptions may be null, but receipts may not.
     */
    fun consume(receipts: List<Receipt>, consumeOptions: ConsumeOptions?): ConsumeQuery

    /**
     * Like issue but with a page size; only the filter must be given.
     */
    fun issues(issueFilter: IssueFilter, first: Int?, after: String?): IssuesQuery

    fun categories(
        categoryFilter: CategoryFilter?,
        categoryComparators: List<CategoryComparator>?,
        first: Int?,
        after: String?,
        includeIssues: Boolean,
        issueFilter: IssueFilter?,
        issueComparators: List<IssueComparator>?,
        issueFirst: Int?,
        issueAfter: String?
    ): CategoriesQuery

    fun unlockableIssues(
        publicationProductFilter: PublicationProductFilter?,
        maxUnlockableIssues: Int?,
        unlockableIssuesFilter: IssueFilter?,
        first: Int?,
        after: String?
    ): UnlockableIssuesQuery

    /**
     * phrase is the only non-null argument; every search option may be null.
     */
    fun search(
        phrase: String,
        findAll: Boolean?,
        fuzzy: Boolean?,
        sortPages: Boolean?,
        sortBy: SearchResultSortCriteria?,
        issueFilter: IssueFilter?,
        first: Int?,
        after: String?
    ): SearchQuery

    /**
     * Takes no subscription context, as SubscriptionCodesQuery has none.
     */
    fun subscriptionCodes(subscriptionCodes: List<String>): SubscriptionCodesQuery

    fun subscriptions(subscriptionFilter: SubscriptionFilter?, first: Int?, after: String?): SubscriptionQuery

    /**
     * Only the mode is passed, so the implementation supplies the accountId that
     * ProductAssignmentQuery requires.
     */
    fun productAssignment(assignmentMode: AssignmentMode): ProductAssignmentQuery

    fun issueComparators(
        issueFilter: IssueFilter?,
        issueComparators: List<IssueComparator>?,
        first: Int?,
        after: String?
    ): IssueComparatorsQuery

    fun product(productId: String): ProductQuery

    /**
     * Takes no arguments; the result holds only the common context.
     */
    fun settings(): SettingsQuery
}

/**
 * A null value becomes an absent optional, any other a present one.
 */
fun <T> T?.toOptional(): Optional<T> = Optional.presentIfNotNull(this)
