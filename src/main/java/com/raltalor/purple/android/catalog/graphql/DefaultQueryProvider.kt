/*
 * Builds the catalog GraphQL query objects, one factory method per query type. Each method
 * combines its caller's filters, sort and paging arguments with shared context blocks: an AppInfo
 * built once, a DeviceInfo rebuilt on every call and, for most queries, a SubscriptionInput
 * rebuilt on every call from the entitlement token, the stored subscription codes and the current
 * account session. Because those blocks are rebuilt per call, a query reflects the locale, codes,
 * token and login at the moment it is created, not when the provider was constructed. Nullable
 * arguments go through toOptional before they reach a query.
 */
package com.raltalor.purple.android.catalog.graphql

import app.account.AccountService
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
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.catalog.type.AppInfo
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
import com.raltalor.purple.android.catalog.type.CategoryComparator
import com.raltalor.purple.android.catalog.type.CategoryFilter
import com.raltalor.purple.android.subscription.SubscriptionCodesManager
import javax.inject.Provider
import java.util.Locale
import com.raltalor.purple.android.device.DeviceIdManager

/**
 * Constructor values are app and device facts fixed for the provider's lifetime; the two Provider
 * dependencies are resolved with get() inside each call rather than held as instances.
 */
class DefaultQueryProvider(
    private val appId: String,
    private val appVersion: String,
    private val apiKey: String,
    private val platform: String,
    private val preview: Boolean,
    private val deviceIdManager: DeviceIdManager,
    private val deviceModel: String,
    private val deviceOs: String,
    private val smallestScreenWidthDp: Int,
    private val entitlementManager: EntitlementManager,
    private val subscriptionCodesManagerProvider: Provider<SubscriptionCodesManager>,
    private val accountServiceProvider: Provider<AccountService>
) : QueryProvider {

    /**
     * Fetched from the device id manager on the first query built and reused for every later
     * DeviceInfo.
     */
    private val deviceId: String by lazy {
        deviceIdManager.getDeviceId()
    }

    /**
     * Built on first use from constructor values only, so one AppInfo instance is shared by every
     * query this provider creates.
     */
    private val appInfo: AppInfo by lazy {
        AppInfo(
            appId = appId,
            version = appVersion,
            apiKey = apiKey.toOptional(),
            preview = preview.toOptional()
        )
    }

    override fun issue(
        issueFilter: IssueFilter,
        after: String?
    ): IssueQuery {
        return IssueQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            filter = issueFilter,
            after = after.toOptional()
        )
    }

    /**
     * The issue arguments become the nested filterIssues, sortIssues, issuesFirst and issuesAfter
     * fields, so one request carries two independent paging cursors: one for publications and one
     * for the issues inside each. includeIssues is a plain Boolean and is always sent.
     */
    override fun publications(
        publicationFilter: PublicationFilter?,
        sort: List<PublicationSort>?,
        first: Int?,
        after: String?,
        includeIssues: Boolean,
        issueFilter: IssueFilter?,
        issueComparators: List<IssueComparator>?,
        issueFirst: Int?,
        issueAfter: String?
    ): PublicationsQuery {
        return PublicationsQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            filter = publicationFilter.toOptional(),
            sort = sort.toOptional(),
            first = first.toOptional(),
            after = after.toOptional(),
            includeIssues = includeIssues,
            filterIssues = issueFilter.toOptional(),
            sortIssues = issueComparators.toOptional(),
            issuesFirst = issueFirst.toOptional(),
            issuesAfter = issueAfter.toOptional()
        )
    }

    /**
     * Receipts are passed as given, an empty list included; only consumeOptions is optional.
     */
    override fun consume(receipts: List<Receipt>, consumeOptions: ConsumeOptions?): ConsumeQuery {
        return ConsumeQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            receipts = receipts,
            consumeOptions = consumeOptions.toOptional()
        )
    }

    override fun issues(issueFilter: IssueFilter, first: Int?, after: String?): IssuesQuery {
        return IssuesQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            filter = issueFilter,
            first = first.toOptional(),
            after = after.toOptional()
        )
    }

    /**
     * Mirrors publications, but the issue comparators go into a field named issuesSort rather than
     * sortIssues, so keep that difference when editing either method.
     */
    override fun categories(
        categoryFilter: CategoryFilter?,
        categoryComparators: List<CategoryComparator>?,
        first: Int?,
        after: String?,
        includeIssues: Boolean,
        issueFilter: IssueFilter?,
        issueComparators: List<IssueComparator>?,
        issueFirst: Int?,
        issueAfter: String?
    ): CategoriesQuery {
        return CategoriesQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            filter = categoryFilter.toOptional(),
            sort = categoryComparators.toOptional(),
            first = first.toOptional(),
            after = after.toOptional(),
            includeIssues = includeIssues,
            filterIssues = issueFilter.toOptional(),
            issuesSort = issueComparators.toOptional(),
            issuesFirst = issueFirst.toOptional(),
            issuesAfter = issueAfter.toOptional()
        )
    }

    /**
     * maxUnlockableIssues is sent as the query's unlockableIssueCount field.
     */
    override fun unlockableIssues(
        publicationProductFilter: PublicationProductFilter?,
        maxUnlockableIssues: Int?,
        unlockableIssuesFilter: IssueFilter?,
        first: Int?,
        after: String?
    ): UnlockableIssuesQuery {
        return UnlockableIssuesQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            filter = publicationProductFilter.toOptional(),
            unlockableIssueCount = maxUnlockableIssues.toOptional(),
            unlockableIssuesFilter = unlockableIssuesFilter.toOptional(),
            first = first.toOptional(),
            after = after.toOptional()
        )
    }

    /**
     * Only phrase is required and is sent as query; all other search options are nullable and go
     * through toOptional.
     */
    override fun search(
        phrase: String,
        findAll: Boolean?,
        fuzzy: Boolean?,
        sortPages: Boolean?,
        sortBy: SearchResultSortCriteria?,
        issueFilter: IssueFilter?,
        first: Int?,
        after: String?
    ): SearchQuery {
        return SearchQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            query = phrase,
            findAll = findAll.toOptional(),
            fuzzy = fuzzy.toOptional(),
            sortPages = sortPages.toOptional(),
            sortBy = sortBy.toOptional(),
            issueFilter = issueFilter.toOptional(),
            first = first.toOptional(),
            after = after.toOptional()
        )
    }

    /**
     * Carries no SubscriptionInput, so only the codes passed in are sent, not the ones held by the
     * subscription codes manager.
     */
    override fun subscriptionCodes(subscriptionCodes: List<String>): SubscriptionCodesQuery {
        return SubscriptionCodesQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionCodes = subscriptionCodes
        )
    }

    override fun subscriptions(
        subscriptionFilter: SubscriptionFilter?,
        first: Int?,
        after: String?
    ): SubscriptionQuery {
        return SubscriptionQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            subscriptionFilter = subscriptionFilter.toOptional(),
            first = first.toOptional(),
            after = after.toOptional()
        )
    }

    /**
     * No SubscriptionInput here either, and the account id is mandatory: without a session
     * checkNotNull throws IllegalStateException before any query is built.
     */
    override fun productAssignment(assignmentMode: AssignmentMode): ProductAssignmentQuery {
        return ProductAssignmentQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            accountId = checkNotNull(getAccountId()),
            assignmentMode = assignmentMode
        )
    }

    override fun issueComparators(
        issueFilter: IssueFilter?,
        issueComparators: List<IssueComparator>?,
        first: Int?,
        after: String?
    ): IssueComparatorsQuery {
        return IssueComparatorsQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            issueFilter = issueFilter.toOptional(),
            issueComparators = issueComparators.toOptional(),
            first = first.toOptional(),
            after = after.toOptional()
        )
    }

    override fun product(productId: String): ProductQuery {
        return ProductQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput(),
            productId = productId
        )
    }

    /**
     * Carries only the three context blocks, with no arguments of its own.
     */
    override fun settings(): SettingsQuery {
        return SettingsQuery(
            appInfo = appInfo,
            deviceInfo = createDeviceInfo(),
            subscriptionInput = createSubscriptionInput()
        )
    }

    /**
     * Reads three sources on each call: the entitlement access token, every code held by the
     * subscription codes manager mapped to its code() string, and the session id. An empty code
     * list is still wrapped and sent. For example, with codes A and B stored and nobody logged in,
     * subscriptionCodes holds A and B and userId is built from a null id.
     */
    private fun createSubscriptionInput(): SubscriptionInput {
        return SubscriptionInput(
            entitlementId = entitlementId.toOptional(),
            subscriptionCodes = subscriptionCodesManagerProvider.get().getCodes()
                .map { subscriptionCode -> subscriptionCode.code() }
                .toOptional(),
            userId = getAccountId().toOptional()
        )
    }

    /**
     * Combines the cached deviceId with a locale read now, so a change of default locale shows up
     * in the next query.
     */
    private fun createDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            deviceId = deviceId,
            locale = locale,
            platform = platform,
            deviceModel = deviceModel,
            deviceOs = deviceOs,
            smallestScreenWidthDP = smallestScreenWidthDp.toOptional()
        )
    }

    /**
     * Locale.toString form, such as en_US for English in the United States, or just de when no
     * country is set.
     */
    private val locale: String
        get() = Locale.getDefault().toString()

    /**
     * Null when the account service has no session; createSubscriptionInput passes that on, while
     * productAssignment rejects it.
     */
    private fun getAccountId(): String? {
        return accountServiceProvider.get().session?.id
    }

    /**
     * Read from the entitlement manager on every access, so a token refreshed between two queries
     * is picked up by the second.
     */
    private val entitlementId: String?
        get() = entitlementManager.accessToken
}
