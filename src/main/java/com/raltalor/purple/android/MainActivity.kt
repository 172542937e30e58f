/*
 * Builds the app's object graph by hand in onCreate, in dependency order: the shared AppConfig and
 * both configuration managers, then settings, persistence and tracking, then Retrofit with a
 * custom Gson, and then the action URL manager, which both the entitlement manager and the
 * entitlement action URL handler receive. Fragments reach the shared managers through the public
 * lateinit fields, so a field must be assigned before any fragment reads it. A launch intent and
 * every later intent are routed through the same handleActionUrl path.
 */
package com.raltalor.purple.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.raltalor.purple.android.device.DeviceIdManager
import app.account.SignInAccountService
import app.sharing.SharingUrlBuilder
import app.storytelling.DefaultFragmentFactory
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlMapper
import com.raltalor.purple.android.actionurls.PurpleActionUrlManager
import com.raltalor.purple.android.catalog.graphql.DefaultQueryProvider
import com.raltalor.purple.android.cmp.ConsentManagementPlatformFactory
import com.raltalor.purple.android.config.AppConfig
import com.raltalor.purple.android.config.ConfigurationManager
import com.raltalor.purple.android.config.EntitlementConfig
import com.raltalor.purple.android.config.ReleaseMode
import com.raltalor.purple.android.config.SettingsManager
import com.raltalor.purple.android.config.SharingConfig
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.entitlement.EntitlementApi
import com.raltalor.purple.android.entitlement.EntitlementApiError
import com.raltalor.purple.android.entitlement.PurpleEntitlementManager
import com.raltalor.purple.android.entitlement.UserManager
import com.raltalor.purple.android.tracking.TrackingManager
import config.KioskConfigurationManager
import dispatchers.DispatcherProvider
import com.raltalor.purple.android.subscription.SubscriptionCodesManager
import kiosk.KioskManager
import kotlinx.coroutines.launch
import metadata.MetadataManager
import persistence.PersistentDataService
import requests.PurpleManagerRequestUrlBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The start: builds the app's objects from its resources, shows the kiosk with the login flow, and
 * hands the URL it is opened with to the action URL manager.
 */
class MainActivity : FragmentActivity() {
    /**
     * These public lateinit fields act as the activity's service locator, and reading one before
     * onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var kioskConfigurationManager: KioskConfigurationManager
    lateinit var settingsManager: SettingsManager
    lateinit var persistentDataService: PersistentDataService
    lateinit var trackingManager: TrackingManager
    lateinit var actionUrlManager: PurpleActionUrlManager
    lateinit var entitlementManager: PurpleEntitlementManager
    lateinit var consentManagementPlatform: ConsentManagementPlatform
    lateinit var accountService: SignInAccountService
    lateinit var queryProvider: DefaultQueryProvider
    lateinit var sharingUrlBuilder: SharingUrlBuilder
    lateinit var fragmentFactory: DefaultFragmentFactory

    /**
     * The NavHostFragment is looked up again on each access. The cast throws if R.id.nav_host
     * holds no fragment or a different type, so this works only after setContentView.
     */
    val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // One AppConfig instance is shared by KioskConfigurationManager and ConfigurationManager.
        val appConfig = AppConfig(
            sharingConfig = SharingConfig(getString(R.string.sharing_issue_url_template)),
            urlTemplate = getString(R.string.issue_url_template),
            pageUrlTemplate = getString(R.string.page_url_template),
            entitlementConfig = EntitlementConfig(getString(R.string.entitlement_mode))
        )
        kioskConfigurationManager = KioskConfigurationManager(
            isEntitlementEnabled = resources.getBoolean(R.bool.entitlement_enabled),
            isOAuthLoginEnabled = resources.getBoolean(R.bool.oauth_login_enabled),
            isGuestModeEnabled = resources.getBoolean(R.bool.guest_mode_enabled),
            isLoggedIn = resources.getBoolean(R.bool.logged_in),
            isForcedLoginEnabled = resources.getBoolean(R.bool.forced_login_enabled),
            isLoginAllowed = resources.getBoolean(R.bool.login_allowed),
            baseUrl = getString(R.string.server_url),
            appConfig = appConfig
        )
        // valueOf throws IllegalArgumentException unless the resource text is exactly TEST or
        // LIVE, so a bad release_mode value crashes startup.
        val releaseMode = ReleaseMode.valueOf(getString(R.string.release_mode))
        val configurationManager = ConfigurationManager(appConfig, getString(R.string.domain), releaseMode)
        settingsManager = SettingsManager(this)
        persistentDataService = PersistentDataService(this)
        trackingManager = TrackingManager()

        // The server's error body becomes an EntitlementApiError, which Gson cannot build by reflection.
        val gson = GsonBuilder().registerTypeAdapter(
            EntitlementApiError::class.java,
            JsonDeserializer { json, _, _ ->
                json.asJsonObject.let { EntitlementApiError(it["code"].asInt, it["errorMessage"]?.asString.orEmpty()) }
            }
        ).create()
        // The base URL comes from the server_url resource, and Retrofit's builder rejects a base
        // URL that does not end with a slash.
        val retrofit = Retrofit.Builder()
            .baseUrl(kioskConfigurationManager.baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        // versionName can be null, so the app version falls back to an empty string.
        val appVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        val deviceIdManager = DeviceIdManager(persistentDataService)
        val requestUrlBuilder = PurpleManagerRequestUrlBuilder(packageName, appVersion, PLATFORM, deviceIdManager)

        // The mapper is the identity, so every action URL reaches the handlers unchanged.
        actionUrlManager = PurpleActionUrlManager(this, ActionUrlMapper { it }, lifecycleScope)
        entitlementManager = PurpleEntitlementManager(
            kioskConfigurationManager,
            persistentDataService,
            retrofit,
            retrofit.create(EntitlementApi::class.java),
            trackingManager,
            UserManager(),
            MetadataManager(),
            requestUrlBuilder,
            actionUrlManager
        )
        // This handler is built only for the effect of its construction, and its reference is not
        // kept in a field.
        EntitlementActionUrlHandler(
            this,
            actionUrlManager,
            kioskConfigurationManager,
            entitlementManager,
            KioskManager(),
            trackingManager,
            requestUrlBuilder,
            DispatcherProvider()
        )
        consentManagementPlatform = ConsentManagementPlatformFactory(application, settingsManager).createConsentManagementPlatform()
        accountService = SignInAccountService()
        // preview is true only in TEST release mode. Both providers are lambdas:
        // SubscriptionCodesManager is created anew on each call, and accountService is read when a
        // value is asked for, not when the provider is built.
        queryProvider = DefaultQueryProvider(
            appId = packageName,
            appVersion = appVersion,
            apiKey = getString(R.string.api_key),
            platform = PLATFORM,
            preview = releaseMode == ReleaseMode.TEST,
            deviceIdManager = deviceIdManager,
            deviceModel = Build.MODEL,
            deviceOs = Build.VERSION.RELEASE,
            smallestScreenWidthDp = resources.configuration.smallestScreenWidthDp,
            entitlementManager = entitlementManager,
            subscriptionCodesManagerProvider = { SubscriptionCodesManager(persistentDataService) },
            accountServiceProvider = { accountService }
        )
        sharingUrlBuilder = SharingUrlBuilder(configurationManager)
        fragmentFactory = DefaultFragmentFactory()

        // Only an intent that carries data triggers an action URL. A plain launcher start has null
        // data and does nothing.
        intent.data?.let(::handleActionUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest intent instead of the launch
        // intent.
        setIntent(intent)
        intent.data?.let(::handleActionUrl)
    }

    /**
     * Handled once the activity is started, when the handlers are registered.
     */
    private fun handleActionUrl(uri: Uri) {
        // The empty block only marks the wait. If the activity is destroyed first, the scope is
        // cancelled and the URL is dropped. The URL is dispatched with an empty parameter map.
        lifecycleScope.launch {
            withStarted { }
            actionUrlManager.handleActionUrl(ActionUrl(uri, emptyMap()))
        }
    }

    private companion object {
        /**
         * Sent as the platform both to the request URL builder and to the GraphQL query provider.
         */
        const val PLATFORM = "android"
    }
}
