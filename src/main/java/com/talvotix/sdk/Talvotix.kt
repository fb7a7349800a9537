/*
 * Wires storage, networking, campaign, limited-offer, analytics and purchase components into one
 * client object, and keeps them fed with the current campaign context and user status.
 * Construction restores a local context (persisted, then bundled default), marks the client
 * initialized and reloads status values from GeneralStorage. initialSetup() then starts the remote
 * load, sessions and analytics. Each remote context from CampaignsLoader passes through
 * combineLatest with the local-init event into onContextLoaded, which persists it, replaces the
 * in-memory state and signals configLoaded. Tracking calls look up the last campaign request for a
 * campaign type, build an impression from it and hand it to AnalyticsTracker, while the status
 * setters push each value to every interested component.
 */
package com.talvotix.sdk

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talvotix.sdk.analytics.AnalyticsTracker
import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.shouldTrackChildCampaigns
import com.talvotix.sdk.analytics.events.ImpressionFailEvent
import com.talvotix.sdk.analytics.events.ProductPurchaseEvent
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.analytics.model.PurchaseInfo
import com.talvotix.sdk.analytics.model.Transaction
import com.talvotix.sdk.core.AdvertisingInfoController
import com.talvotix.sdk.core.CampaignUpdateHandler
import com.talvotix.sdk.core.CampaignsLoader
import com.talvotix.sdk.core.CampaignsProvider
import com.talvotix.sdk.core.CampaignsStorage
import com.talvotix.sdk.core.CampaignsTracker
import com.talvotix.sdk.core.ContentProvider
import com.talvotix.sdk.core.GeneralStorage
import com.talvotix.sdk.core.LimitsHolder
import com.talvotix.sdk.core.UserConfig
import com.talvotix.sdk.core.lto.LtoCampaignManager
import com.talvotix.sdk.core.lto.LtoPrefsStorage
import com.talvotix.sdk.counter.CounterStorage
import com.talvotix.sdk.currency.CurrencyRatesController
import com.talvotix.sdk.features.Features
import com.talvotix.sdk.features.FeaturesProvider
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignImpression
import com.talvotix.sdk.model.CampaignInAppProduct
import com.talvotix.sdk.model.CampaignSubscriptionProduct
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.ContentItem
import com.talvotix.sdk.model.ContextSyncTime
import com.talvotix.sdk.model.DefaultProduct
import com.talvotix.sdk.model.Impression
import com.talvotix.sdk.model.Limits
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.ProductType
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.config.User
import com.talvotix.sdk.model.toMillis
import com.talvotix.sdk.model.isAdsCampaign
import com.talvotix.sdk.model.nestedCampaignType
import com.talvotix.sdk.model.supportNestedAdsCampaigns
import com.talvotix.sdk.network.AuthorizationManager
import com.talvotix.sdk.network.Environment
import com.talvotix.sdk.network.NetworkClient
import com.talvotix.sdk.network.interceptor.HttpLogInterceptor
import com.talvotix.sdk.network.interceptor.RequestHeaderInterceptor
import com.talvotix.sdk.purchases.PurchaseRecord
import com.talvotix.sdk.purchases.PurchaseTracker
import com.talvotix.sdk.session.SessionCounter
import com.talvotix.sdk.session.SessionStateOwner
import com.talvotix.sdk.session.onBackground
import com.talvotix.sdk.session.onForeground
import com.talvotix.sdk.utils.ClientIdProvider
import com.talvotix.sdk.utils.JsonFacade
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.isAppInstalled
import com.talvotix.sdk.utils.extensions.loadStringFromFile
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both constructor arguments live as long as the client. androidApp is the Context for every
 * storage object, asset read and broadcast registration below.
 */
class Talvotix(private val androidApp: Application, private val config: TalvotixConfig) {

    /**
     * The getter always reads GeneralStorage, so the backing field is written but never read; the
     * stored value is the real state.
     */
    var isGdprGranted: Boolean = false
        get() = generalStorage.isGdprGranted
        set(value) {
            field = value
            // Storage is written only when the value differs, so repeating the same value causes
            // no write.
            if (generalStorage.isGdprGranted != value) {
                generalStorage.isGdprGranted = value
            }
        }

    /**
     * Like isGdprGranted, reads come from GeneralStorage; the backing field only mirrors the last
     * assignment.
     */
    var environment: Environment = Environment.PROD
        get() = generalStorage.environment
        set(value) {
            field = value
            // An unchanged environment returns here, so the token is not reset and no reload
            // starts.
            if (generalStorage.environment == value) {
                return
            }
            generalStorage.environment = value
            // The token is reset before update(), so a reload started here runs without the token
            // obtained for the previous environment.
            authManager.resetToken()
            // A reload is only started once initialSetup() has run. Before that, the new
            // environment is just stored and used by the first load.
            if (isSetup) {
                update()
            }
        }

    var turnOffGeoIP: Boolean = false
        get() = generalStorage.turnOffGeoIP
        set(value) {
            field = value
            if (generalStorage.turnOffGeoIP == value) {
                return
            }
            generalStorage.turnOffGeoIP = value
            // The flag is pushed into the auth manager's config as well as storage, because
            // userConfig got the value once at construction and would not see this change.
            authManager.config.turnOffGeoIP = value
            authManager.resetToken()
            // Unlike the environment setter, this reloads without checking isSetup.
            update()
        }

    /**
     * This setter has no getter override, so the field is the live value. init() seeds it from the
     * stored string.
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            field = value

            // Every component gets the new value on each assignment, even when it equals the
            // stored one. Only the persistence and change event below are conditional.
            campaignProvider.setSubscriptionStatus(value)
            analyticsTracker.setSubscriptionStatus(value)
            ltoCampaignManager.subscriptionStatus = value
            featuresProvider.setSubscriptionStatus(value)
            campaignUpdateHandler.setSubscriptionStatus(value)

            // Comparison is against the persisted string, so the change event fires only when the
            // stored value actually changes. For example, assigning ACTIVE twice fires at most
            // once.
            if (generalStorage.subscriptionState != value.stringValue) {
                generalStorage.subscriptionState = value.stringValue
                subscriptionStatusChangeSubject.onNext(Unit)
            }
        }

    /**
     * The setter is private; the value changes only through init(), checkInAppStatusIsActual() and
     * saveInAppPurchase().
     */
    var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        private set(value) {
            field = value

            campaignProvider.setInAppStatus(value)
            analyticsTracker.setInAppStatus(value)
            ltoCampaignManager.inAppStatus = value
            featuresProvider.setInAppStatus(value)
            campaignUpdateHandler.setInAppStatus(value)

            if (generalStorage.inAppStatus != value.stringValue) {
                generalStorage.inAppStatus = value.stringValue
                inAppStatusChangeSubject.onNext(Unit)
            }
        }

    /**
     * Unlike the other two status setters, this one is not forwarded to analyticsTracker.
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            field = value

            campaignProvider.setAuthorizationStatus(value)
            ltoCampaignManager.authorizationStatus = value
            featuresProvider.setAuthorizationStatus(value)
            campaignUpdateHandler.setAuthorizationStatus(value)
            if (generalStorage.authorizationStatus != value.stringValue) {
                generalStorage.authorizationStatus = value.stringValue
                authorizationStatusChangeSubject.onNext(Unit)
            }
        }

    /**
     * Logger.enabled is global, not per client. The initializer does not run this setter, so
     * Logger keeps its own default until the property is assigned.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            Logger.enabled = value
        }

    /**
     * null is a real value here. Assigning null after a stored id writes null and fires the
     * referrer change event.
     */
    var referrerId: String? = null
        set(value) {
            field = value

            campaignProvider.setReferrerId(value)
            featuresProvider.setReferrerId(value)
            campaignUpdateHandler.setReferrerId(value)
            // The null-aware comparison covers both null and non-null ids, so a stored null
            // followed by a null assignment stays silent.
            if (generalStorage.referrerId != value) {
                generalStorage.referrerId = value
                referrerChangeSubject.onNext(Unit)
            }
        }

    var mediaSource: MediaSource = MediaSource()
        get() = generalStorage.mediaSource
        set(value) {
            field = value
            // MediaSource is compared with ==, so only an unequal value updates the loader and
            // triggers a reload.
            if (generalStorage.mediaSource == value) {
                return
            }
            generalStorage.mediaSource = value
            // The loader gets the new source before update(), so the reload it starts already
            // carries it.
            campaignsLoader.setMediaSource(value)
            // Like turnOffGeoIP, this reloads without checking isSetup.
            update()
        }

    var adjustId: String? = null
        set(value) {
            field = value
            // A null or empty id only updates the field. Storage, the token reset and the token
            // fetch happen only for a new non-empty id.
            if (!value.isNullOrEmpty() && generalStorage.adjustId != value) {
                generalStorage.adjustId = value
                authManager.resetToken()
                // The token is dropped and fetched again straight away, not left for the next
                // campaign load.
                authManager.fetchAuthorizationToken()
            }
        }

    /**
     * Resolved in init(): either config.userId or the id from ClientIdProvider.
     */
    val clientId: String
        get() = userConfig.user.id

    val firebaseAppInstanceId: String?
        get() = generalStorage.firebaseInstanceId
    /**
     * Only a changed id is persisted. The mapping event is sent only when the new id is non-null,
     * so clearing the id just stores null.
     */
    fun setFirebaseAppInstanceId(data: String?) {
        if (generalStorage.firebaseInstanceId != data) {
            generalStorage.firebaseInstanceId = data
            data?.let { analyticsTracker.trackFirebaseMappingEvent(data) }
        }
    }

    val limits: Limits
        get() {
            // check() throws IllegalStateException before initialization. The constructor
            // completes initialization, so this only matters if the getter runs during
            // construction.
            check(isInitialized()) { "Can't access limits before client was not initialized." }
            // Falls back to a default Limits instance when no limits were loaded from any context.
            return limitsHolder.getRawLimits() ?: Limits()
        }

    val inappProducts: List<CampaignInAppProduct>
        get() {
            check(isInitialized()) { "Can't access products before client was not initialized." }
            // Only consumable and non-consumable products are kept. That filter also guarantees a
            // non-null type, so the type!! below cannot throw. The third constructor argument is
            // always null here.
            return defaultProducts
                    .filter { it.type == ProductType.CONSUMABLE || it.type == ProductType.NON_CONSUMABLE }
                    .map { CampaignInAppProduct(it.productId, it.productContext, null, it.type!!) }
        }
    val subscriptionProducts: List<CampaignSubscriptionProduct>
        get() {
            check(isInitialized()) { "Can't access products before client was not initialized." }
            // Only SUBSCRIPTION entries are kept. Products with any other type, or a null type,
            // appear in neither list.
            return defaultProducts
                    .filter { it.type == ProductType.SUBSCRIPTION }
                    .map { CampaignSubscriptionProduct(it.productId, it.productContext, null) }
        }

    val features: Features
        get() = featuresProvider

    /**
     * Reads persisted state rather than in-memory state, so a context stored during an earlier run
     * also counts as loaded.
     */
    val isConfigLoaded: Boolean
        get() = campaignsStorage.loadCampaignsContext() != null

    /**
     * Stays null until the first remote context reaches onContextLoaded, then holds the sync time
     * of the latest one.
     */
    var contextSyncTime: ContextSyncTime? = null
        private set

    val sessionNumber: Int
        get() = sessionCounter.getGlobalCounter()

    /**
     * Assigned in init() during construction; the private setter keeps callers from replacing it.
     */
    lateinit var authManager: AuthorizationManager
        private set

    // Components

    private val featuresProvider: FeaturesProvider by lazy {
        FeaturesProvider(campaignsTracker, generalStorage)
    }

    private val generalStorage: GeneralStorage by lazy {
        GeneralStorage(androidApp)
    }

    private val limitsHolder: LimitsHolder by lazy {
        LimitsHolder(generalStorage)
    }

    private val campaignsTracker: CampaignsTracker by lazy {
        // CampaignsTracker and LtoCampaignManager each construct their own LtoPrefsStorage over
        // the same application.
        CampaignsTracker(sessionCounter, generalStorage, LtoPrefsStorage(androidApp), CounterStorage(androidApp), limitsHolder)
    }

    private val campaignProvider: CampaignsProvider by lazy {
        CampaignsProvider(androidApp, campaignsTracker, ltoCampaignManager, generalStorage, limitsHolder)
    }

    private val campaignsStorage: CampaignsStorage by lazy {
        CampaignsStorage(androidApp)
    }

    private val ltoCampaignManager: LtoCampaignManager by lazy {
        LtoCampaignManager(androidApp, campaignsTracker, LtoPrefsStorage(androidApp))
    }

    /**
     * Built eagerly; it only holds content handed to it by the context setup methods.
     */
    private val contentProvider: ContentProvider = ContentProvider()

    private val sessionCounter: SessionCounter by lazy { SessionCounter(generalStorage) }

    private val campaignUpdateHandler: CampaignUpdateHandler by lazy { CampaignUpdateHandler(androidApp, campaignsTracker, ltoCampaignManager, generalStorage) }

    /**
     * All of these lateinit fields are assigned in init(). Anything that touches them before that,
     * such as a status setter, would throw UninitializedPropertyAccessException.
     */
    private lateinit var campaignsLoader: CampaignsLoader
    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var currencyController: CurrencyRatesController
    private lateinit var adsInfoController: AdvertisingInfoController
    private lateinit var purchaseTracker: PurchaseTracker
    private lateinit var userConfig: UserConfig

    /**
     * Holds the receiver registered on the last foreground, so unregisterReceiver() can remove
     * exactly that instance.
     */
    private var packageAddedReceiver: BroadcastReceiver? = null

    /**
     * Both values are replaced wholesale by each context. They start empty so
     * setupDefaultContext() can tell that no stored value exists.
     */
    private var defaultProducts: List<DefaultProduct> = listOf()
    private var trackedAppIds: Set<String> = setOf()

    /**
     * A PublishSubject does not replay, so observers subscribed after a load miss that load's
     * signal.
     */
    private val configLoadedSubject = PublishSubject.create<Unit>()
    private val initialized = AtomicBoolean(false)
    /**
     * The BehaviorSubject replays its last Unit to late subscribers. It also gates combineLatest
     * in observeContextLoaded(), so no remote context is applied before the local one.
     */
    private val initLocalContextEvent: Subject<Unit> = BehaviorSubject.create()
    /**
     * These change subjects do not replay and emit on whichever thread ran the setter.
     */
    private val subscriptionStatusChangeSubject = PublishSubject.create<Unit>()
    private val inAppStatusChangeSubject = PublishSubject.create<Unit>()
    private val authorizationStatusChangeSubject = PublishSubject.create<Unit>()
    private val referrerChangeSubject = PublishSubject.create<Unit>()

    /**
     * Makes initialSetup() run once. It also decides whether an environment change triggers a
     * reload.
     */
    private var isSetup = false

    /**
     * The order matters. init() must finish before checkInAppStatusIsActual(), because the
     * inAppStatus setter uses analyticsTracker and the other components init() builds. Lifecycle
     * callbacks are registered last, so they never see unassigned components.
     */
    init {
        SessionStateOwner.init(androidApp)
        init()
        checkInAppStatusIsActual()
        SessionStateOwner.onForeground { onAppForeground() }
        SessionStateOwner.onBackground { onAppBackground() }
    }

    /**
     * The package-added receiver is registered before the components resume. campaignUpdateHandler
     * is notified on foreground but has no background counterpart below.
     */
    internal fun onAppForeground() {
        Logger.log("onAppForeground()")
        registerReceiver()
        campaignsTracker.onForeground()
        ltoCampaignManager.onForeground()
        analyticsTracker.onForeground()
        campaignUpdateHandler.onForeground()
        purchaseTracker.onForeground()
    }

    internal fun onAppBackground() {
        Logger.log("onAppBackground()")
        // The receiver only listens while the app is in the foreground; it is removed before the
        // components pause.
        unregisterReceiver()
        campaignsTracker.onBackground()
        ltoCampaignManager.onBackground()
        analyticsTracker.onBackground()
        purchaseTracker.onBackground()
    }

    fun initialSetup() {
        if (isSetup) {
            return
        }
        // The flag is set before update(), so an environment change during the calls below already
        // reloads.
        isSetup = true

        // The remote load starts first; sessions, analytics, offers, ad info, currency rates and
        // the install check follow.
        update()

        sessionCounter.start()
        analyticsTracker.start()
        ltoCampaignManager.setup()
        adsInfoController.setup()
        currencyController.init()
        checkAppInstalls()
    }

    /**
     * Becomes true at the end of initWithLocalContext(), which runs inside the constructor.
     */
    fun isInitialized() = initialized.get()

    fun observeInitialized(): Observable<Unit> {
        // The constructor has already emitted into this BehaviorSubject, so every subscriber
        // receives one Unit immediately.
        return initLocalContextEvent
    }

    fun update() {
        campaignsLoader.load()
    }

    fun resetAndForceUpdate() {
        // The persisted context is wiped first, so isConfigLoaded turns false until the forced
        // reload stores a new one.
        campaignsStorage.reset()

        // In-memory campaigns, limits, products, content and features fall back to the bundled
        // default context. Then the token is dropped and a fresh load starts.
        resetCachedConfig()
        authManager.resetToken()
        update()
    }

    /**
     * Switched to the main thread because onContextLoaded emits on an io thread.
     */
    fun observeConfigLoaded() = configLoadedSubject.observeOn(AndroidSchedulers.mainThread())
    fun observeSessionNumberChanged() = sessionCounter.observeSessionChanged()
    fun observeSubscriptionStatusChanged(): Observable<Unit> {
        return subscriptionStatusChangeSubject
    }

    fun observeInAppStatusChanged(): Observable<Unit> {
        return inAppStatusChangeSubject
    }

    fun observeAuthorizationStatusChanged(): Observable<Unit> {
        return authorizationStatusChangeSubject
    }

    fun observeReferrerChanged(): Observable<Unit> {
        return referrerChangeSubject
    }

    fun observePurchasedProductsChanged(): Observable<Unit> {
        return campaignsTracker.observePurchasedProductsChange()
    }

    /**
     * Clears persisted data and tracker state. The in-memory campaigns, limits and products loaded
     * earlier are not cleared here; resetCachedConfig() is what does that.
     */
    fun resetState() {
        generalStorage.reset()
        campaignsStorage.reset()
        campaignsTracker.reset()
        analyticsTracker.reset()
        ltoCampaignManager.reset()
        purchaseTracker.reset()
    }

    /**
     * @param config - updated analytics configuration
     */
    fun tweakAnalyticsConfig(config: AnalyticsConfiguration) {
        Logger.log("Setup analytics config: $config")
        analyticsTracker.setupAnalyticsConfig(config)
    }

    fun resetAnalyticsConfig() {
        Logger.log("Reset analytics config")
        analyticsTracker.resetAnalyticsConfig()
    }

    fun getLastImpression(campaign: Campaign, event: String): Impression {
        // The last recorded request for the campaign's type is preferred. The given campaign and
        // event are used only when no request exists; for example, event "level_end" is ignored if
        // a request was recorded.
        val request = campaignsTracker.getLastCampaignRequest(campaign.type)
        return if (request != null) {
            campaignsTracker.getLastImpression(request.campaign, request.isDefaultCampaign, request.eventName,
                    null, request.eventParams, request.creativeId)
        } else {
            campaignsTracker.getLastImpression(campaign, false, event, null, null, null)
        }
    }

    fun getLastImpression(type: CampaignType, name: String, event: String,
                          parameters: Map<String, String>? = null, creativeId: String?): Impression {
        // Always treated as a non-default campaign, with no product id.
        return campaignsTracker.getLastImpression(type, name, false, event, null, parameters, creativeId)
    }

    // Campaign Updates

    fun subscribeCampaignUpdates(campaignName: String): Observable<Campaign> {
        return campaignUpdateHandler.subscribeCampaignUpdates(campaignName)
    }

    fun unsubscribeCampaignUpdates(campaignName: String) {
        campaignUpdateHandler.unsubscribeCampaignUpdates(campaignName)
    }

    // LTO

    val limitedOffers: List<LtoInfo>
        get() = ltoCampaignManager.activeOffers

    fun completeOffer(campaignName: String) {
        ltoCampaignManager.completeLtoCampaign(campaignName)
    }

    fun observeLimitedOffers(): Observable<List<LtoInfo>> {
        return ltoCampaignManager.updatedActiveOffersSubject
    }

    fun observeCompleteOfferEvents(): Observable<LtoInfo> {
        // Only completion events are moved to the main thread. The other offer streams deliver on
        // the thread that emits them.
        return ltoCampaignManager.completeOfferSubject.observeOn(AndroidSchedulers.mainThread())
    }

    fun observeOfferAdded(): Observable<LtoInfo> {
        return ltoCampaignManager.offerAddedSubject
    }

    fun observeOfferUpdated(): Observable<LtoInfo> {
        return ltoCampaignManager.offerUpdatedSubject
    }

    fun observeOfferRemoved(): Observable<LtoInfo> {
        return ltoCampaignManager.offerRemovedSubject
    }

    fun hasProcessedPurchase(product: String): Boolean {
        // True once the product id is in the tracker's set of used products, whether it was
        // bought, rewarded, granted as a bonus or used.
        val products = campaignsTracker.allUsedProducts
        return products.contains(product)
    }

    // Content

    fun getContentList(groupKey: String, contentKey: String, tags: List<String> = emptyList()): List<ContentItem> {
        return contentProvider.getContentList(groupKey, contentKey, tags)
    }

    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getEarliestContent(groupKey, contentKey)
    }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getLatestContent(groupKey, contentKey)
    }

    // Currency

    fun exchangeCurrency(currency: String, value: Double): Double? {
        // With exchange disabled in the config, the method returns null without asking the
        // controller. A null from the controller means the same to callers.
        if (!config.enableCurrencyExchange) {
            Logger.logError("Can't perform exchange for $currency. Currency exchanger was disabled.")
            return null
        }

        return currencyController.exchange(currency, value)
    }

    // Game settings

    fun setGameMode(mode: String?) {
        // The level state object is changed in place. null clears a value rather than being
        // ignored.
        analyticsTracker.getLevelState().mode = mode
    }

    fun setGameMaxLevel(maxLevel: Int?) {
        analyticsTracker.getLevelState().maxLevel = maxLevel
    }

    fun setGameLevel(level: Int?) {
        analyticsTracker.getLevelState().level = level
    }

    fun setUserEmail(email: String) {
        analyticsTracker.trackMailingStatusMappingEvent(email)
    }

    // Campaign
    fun campaign(event: String, params: Map<String, Any>? = null, silent: Boolean = false): Campaign? {
        // A silent lookup returns the campaign without the default-campaign bookkeeping below.
        if (silent) {
            return campaignProvider.getCampaignSilently(event, params)
        }

        val campaignResponse = campaignProvider.provideCampaign(event, params)
        // When the provider fell back to a default campaign, its type is recorded in userConfig
        // before the campaign is returned.
        if (campaignResponse?.isDefaultCampaign == true) {
            onDefaultCampaignProvided(campaignResponse.campaign.type)
        }
        return campaignResponse?.campaign
    }

    fun isCampaignAvailableFor(campaignName: String, event: String, params: Map<String, Any>? = null): Boolean {
        return campaignProvider.isCampaignAvailable(campaignName, event, params)
    }

    fun trackCustomEvent(event: String, params: Map<String, Any>? = null) {
        analyticsTracker.trackCustomSessionEvent(event, params)
    }

    // Analytics

    fun trackImpression(type: CampaignType) {
        // The impression is recorded in the tracker before the analytics event, so the event is
        // built from state that already includes this impression.
        campaignsTracker.trackImpression(type)
        trackCampaign(EventType.IMPRESSION, type)
    }

    fun trackParentCampaignImpression(type: CampaignType) {
        campaignsTracker.trackImpression(type)
        // Same as trackImpression, except that nested campaigns get no impression events of their
        // own.
        trackCampaign(EventType.IMPRESSION, type, shouldTrackNested = false)
    }

    /**
     * Tracks nested impression for campaign.
     *
     * @param type - parent campaign type (like Happy Hour Promo)
     *
     * @param productIds - nested products ids
     */
    fun trackProductsImpression(type: CampaignType, productIds: List<String>) {
        // Nested impressions are tied to the parent's last request. Without one, nothing is sent.
        val campaignRequest = campaignsTracker.getLastCampaignRequest(type)
        if (campaignRequest == null) {
            Logger.logError("Can't track nested products impression. " +
                    "Associated campaign for type $type was not found.")
            return
        }

        // Only nested campaigns whose productId is in productIds get an event; ids matching no
        // nested campaign are skipped.
        trackNestedCampaigns(EventType.IMPRESSION, campaignRequest, productIds)
    }

    fun trackAdsImpression(type: CampaignType, data: AdsImpressionData) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads impression. Invalid campaign type: $type")
            return
        }

        // For REWARDED_VIDEO, the type that was actually presented last replaces the given type,
        // so bookkeeping lands on that campaign.
        val originCampaignType = resolveOriginAdsCampaignType(type)
        // Only the two known impression data classes map to an event type. Any other subclass ends
        // the call below with an error log.
        val eventType = when (data) {
            is ApplovinImpressionData -> EventType.APPLOVIN_ADS_IMPRESSION
            is IronSourceImpressionData -> EventType.IRON_SOURCE_ADS_IMPRESSION
            else -> null
        }

        if (eventType == null) {
            Logger.logError("Can't track ads impression. Unknown impression data: $data")
            return
        }

        // Origin types that support nested ads record a nested ads impression and report it under
        // the nested campaign. Others record a plain impression on the origin type.
        if (originCampaignType.supportNestedAdsCampaigns) {
            campaignsTracker.trackNestedAdsImpression(originCampaignType)
            trackNestedAdsCampaignImpression(originCampaignType, eventType, data)
        } else {
            campaignsTracker.trackImpression(originCampaignType)
            trackAdsCampaignEvent(eventType, originCampaignType, data)
        }
    }

    fun trackImpressionFail(type: CampaignType, reason: String) {
        // Nothing is recorded in campaignsTracker for a failure; only the analytics event carries
        // the reason.
        trackCampaign(EventType.IMPRESSION_FAIL, type, data = mapOf(ImpressionFailEvent.FAIL_REASON to reason))
    }

    fun trackClick(type: CampaignType) {
        campaignsTracker.trackClick(type)
        trackCampaign(EventType.CLICK, type)
    }

    fun trackProductClick(type: CampaignType, productId: String) {
        // The click is recorded together with its product id; the purchase methods later look it
        // up to find the campaign type.
        campaignsTracker.trackClick(type, productId)
        trackCampaign(EventType.CLICK, type, productId)
    }

    fun trackAdsClick(type: CampaignType) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        val originCampaignType = resolveOriginAdsCampaignType(type)
        // Like trackClick, this records the click on the resolved origin type before sending the
        // ADS_CLICK event.
        campaignsTracker.trackClick(originCampaignType)
        trackCampaign(EventType.ADS_CLICK, originCampaignType)
    }

    fun trackAdsProductClick(type: CampaignType, productId: String) {
        if (!type.isAdsCampaign) {
            Logger.logError("Can't track ads click event. Invalid campaign type: $type")
            return
        }

        val originCampaignType = resolveOriginAdsCampaignType(type)
        // Unlike trackAdsClick, this sends the event without recording a click in
        // campaignsTracker.
        trackCampaign(EventType.ADS_CLICK, originCampaignType, productId)
    }

    fun trackSubscriptionActivation(
            isTrial: Boolean,
            productId: String,
            price: Double,
            currency: String,
            transactionId: String? = null,
            purchaseToken: String? = null) {
        // The price is converted with Double.toString, so 5.0 is sent as "5.0" and 4.99 as "4.99".
        trackSubscriptionActivation(isTrial, productId, price.toString(), currency, transactionId, purchaseToken)
    }

    fun trackSubscriptionActivation(
            isTrial: Boolean,
            productId: String,
            price: String,
            currency: String,
            transactionId: String? = null,
            purchaseToken: String? = null) {
        val eventType = if (isTrial) EventType.TRIAL_ACTIVATION else EventType.PAID_SUBSCRIPTION_ACTIVATION
        // The campaign type comes from campaignsTracker's click records for this product. If none
        // is found, the method returns before any purchase bookkeeping, event or validation.
        val clickType = campaignsTracker.getClickedCampaignType(productId)
        if (clickType == null) {
            Logger.logError("Can't track subscription activation event. Linked campaign was not found for product: $productId")
            return
        }
        // The purchase is recorded in the tracker, offers and features before the analytics event
        // is sent.
        campaignsTracker.trackSubscriptionPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
        featuresProvider.onProductPurchase()

        val purchaseData = mapOf(ProductPurchaseEvent.PURCHASE_INFO to PurchaseInfo(
                ProductInfo(productId, price, currency),
                transactionId
        ))
        // Goes through trackCampaign, so the event carries the nested campaign name matching
        // productId, when there is one.
        trackCampaign(eventType, clickType, productId, purchaseData)
        // Server validation runs only when both the transaction id and the purchase token are
        // given. The true flag marks a subscription.
        if (transactionId != null && purchaseToken != null) {
            purchaseTracker.validatePurchase(PurchaseRecord(productId, true, transactionId, purchaseToken))
        }
    }

    fun trackExternalSubscriptionActivation(
            isTrial: Boolean,
            productId: String,
            price: String,
            currency: String,
            transactionId: String? = null,
            purchaseToken: String? = null) {
        // External activations skip the click lookup. They always record the purchase and use an
        // impression built by the tracker for this product.
        val eventType = if (isTrial) EventType.TRIAL_ACTIVATION else EventType.PAID_SUBSCRIPTION_ACTIVATION
        campaignsTracker.trackSubscriptionPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
        featuresProvider.onProductPurchase()
        val purchaseData = mapOf(ProductPurchaseEvent.PURCHASE_INFO to PurchaseInfo(
                ProductInfo(productId, price, currency),
                transactionId
        ))
        // Sent straight to analyticsTracker, so no nested-campaign naming or child events apply.
        analyticsTracker.track(eventType, campaignsTracker.getExternalSubscriptionImpression(productId), purchaseData)

        if (transactionId != null && purchaseToken != null) {
            purchaseTracker.validatePurchase(PurchaseRecord(productId, true, transactionId, purchaseToken))
        }
    }

    fun trackInApp(
            productId: String,
            price: Double,
            currency: String,
            transactionId: String? = null,
            purchaseToken: String? = null) {
        // Same Double-to-String conversion as the subscription overload.
        trackInApp(productId, price.toString(), currency, transactionId, purchaseToken)
    }

    fun trackInApp(
            productId: String,
            price: String,
            currency: String,
            transactionId: String? = null,
            purchaseToken: String? = null) {
        // As with subscriptions, a product without a recorded click ends the call before any event
        // or status change.
        val clickType = campaignsTracker.getClickedCampaignType(productId)
        if (clickType == null) {
            Logger.logError("Can't track inapp purchase event. Linked campaign was not found for product: $productId")
            return
        }
        val purchaseData = mapOf(ProductPurchaseEvent.PURCHASE_INFO to PurchaseInfo(
                ProductInfo(productId, price, currency),
                transactionId
        ))
        // trackCampaign runs before saveInAppPurchase, so analyticsTracker receives the IN_APP
        // event before it is told the status is PURCHASED.
        trackCampaign(EventType.IN_APP, clickType, productId, purchaseData)
        saveInAppPurchase(productId)
        if (transactionId != null && purchaseToken != null) {
            // The false flag marks a one-time in-app purchase, as opposed to a subscription.
            purchaseTracker.validatePurchase(PurchaseRecord(productId, false, transactionId, purchaseToken))
        }
    }

    fun trackExternalInApp(
            productId: String,
            price: String,
            currency: String,
            transactionId: String? = null,
            purchaseToken: String? = null) {
        val purchaseData = mapOf(ProductPurchaseEvent.PURCHASE_INFO to PurchaseInfo(
                ProductInfo(productId, price, currency),
                transactionId
        ))
        // The external path needs no recorded click; it takes the tracker's external impression
        // for the product.
        analyticsTracker.track(EventType.IN_APP, campaignsTracker.getExternalInAppImpression(productId), purchaseData)
        saveInAppPurchase(productId)
        if (transactionId != null && purchaseToken != null) {
            purchaseTracker.validatePurchase(PurchaseRecord(productId, false, transactionId, purchaseToken))
        }
    }

    /**
     * A reward updates the tracker, the offer manager and campaign update subscribers, but sends
     * no analytics event here.
     */
    fun trackRewardGranted(productId: String) {
        campaignsTracker.trackRewardGranted(productId)
        ltoCampaignManager.onRewardGranted(productId)
        campaignUpdateHandler.onProductUsed(productId)
    }

    fun trackFreeBonusGranted(productId: String) {
        campaignsTracker.trackBonusGranted(productId)
        ltoCampaignManager.onBonusGranted(productId)
        campaignUpdateHandler.onProductUsed(productId)
    }

    /**
     * Ordinary use reaches only the tracker and campaign update subscribers, not the offer
     * manager.
     */
    fun trackOrdinaryProductUsed(productId: String) {
        campaignsTracker.trackOrdinaryProductUsed(productId)
        campaignUpdateHandler.onProductUsed(productId)
    }

    fun trackIncomeTransaction(source: String, bonuses: List<BonusInfo>, product: ProductInfo? = null) {
        // An empty bonus list is rejected with an error log, so no transaction without bonuses is
        // sent.
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid income transaction. Bonus info can't be empty.")
            return
        }

        // A linked impression is looked up only when product info is given; otherwise the
        // transaction goes out with a null impression.
        val linkedImpression = product?.let { campaignsTracker.getLastImpressionByProduct(product.productId) }
        analyticsTracker.trackTransaction(Transaction.income(source), bonuses, product, linkedImpression)
    }

    fun trackExpenseTransaction(bonuses: List<BonusInfo>) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid expense transaction. Bonus info can't be empty.")
            return
        }
        // Expense and correction transactions carry only bonuses, with no product or impression.
        analyticsTracker.trackTransaction(Transaction.expense(), bonuses)
    }

    fun trackCorrectionTransaction(bonuses: List<BonusInfo>) {
        if (bonuses.isEmpty()) {
            Logger.logError("Invalid correction transaction. Bonus info can't be empty.")
            return
        }
        analyticsTracker.trackTransaction(Transaction.correction(), bonuses)
    }

    // Helpers

    private fun checkInAppStatusIsActual() {
        // Repairs a lagging stored status. If the tracker already holds purchased in-app products
        // but the restored status is not PURCHASED, the setter persists PURCHASED and fires the
        // change event.
        if (campaignsTracker.getPurchasedInAppProducts().isNotEmpty() && inAppStatus != InAppStatus.PURCHASED) {
            inAppStatus = InAppStatus.PURCHASED
        }
    }

    private fun saveInAppPurchase(productId: String) {
        // The status is set first, so its setter informs the components before the purchase itself
        // is recorded.
        inAppStatus = InAppStatus.PURCHASED
        campaignsTracker.trackInAppPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
        featuresProvider.onProductPurchase()
        // Campaign update subscribers are notified last, once the tracker already counts the
        // product as used.
        campaignUpdateHandler.onProductUsed(productId)
    }

    private fun trackCampaign(type: EventType, campaignType: CampaignType,
                              productId: String? = null, data: Map<String, Any>? = null,
                              shouldTrackNested: Boolean = true) {
        // Every campaign event depends on the last request for this type. Without one, only an
        // error is logged.
        val campaignRequest = campaignsTracker.getLastCampaignRequest(campaignType)
        if (campaignRequest == null) {
            Logger.logError("Can't track event: ${type.key}. Associated campaign for type $campaignType was not found.")
            return
        }

        // The nested campaign matching productId, if any, gives its name to the event. For
        // example, a product click on a nested campaign's product is reported under that nested
        // campaign's name, not the parent's.
        val nestedCampaign = campaignRequest.nestedCampaign(productId)
        val name = nestedCampaign?.name ?: campaignRequest.campaign.name
        trackCampaignEvent(campaignRequest, type, name, productId, data)

        // Child events are sent only when the event type allows them and the caller did not turn
        // them off. In that case, every nested campaign of the parent is included.
        if (type.shouldTrackChildCampaigns && shouldTrackNested) {
            val productIds = campaignRequest.campaign.nestedCampaigns?.map { it.productId } ?: emptyList()
            trackNestedCampaigns(type, campaignRequest, productIds)
        }
    }

    private fun trackAdsCampaignEvent(type: EventType, campaignType: CampaignType, data: AdsImpressionData) {
        val campaignRequest = campaignsTracker.getLastCampaignRequest(campaignType)
        if (campaignRequest == null) {
            Logger.logError("Can't track ads event: ${type.key}. Associated campaign for type $campaignType was not found.")
            return
        }

        // The impression is rebuilt from the stored request with no product id, so ads events
        // always carry the parent campaign.
        val impression = campaignsTracker.getLastImpression(
                campaignRequest.campaign,
                campaignRequest.isDefaultCampaign,
                campaignRequest.eventName,
                null,
                campaignRequest.eventParams,
                campaignRequest.creativeId
        )

        analyticsTracker.trackAdsEvent(type, impression, data)
    }

    private fun trackCampaignEvent(impression: CampaignImpression, type: EventType,
                                   campaignName: String, productId: String?,
                                   data: Map<String, Any>? = null) {
        // The impression is rebuilt from the stored request plus the product id; only the campaign
        // name is then replaced by the resolved one.
        val originalImpression = campaignsTracker.getLastImpression(impression.campaign, impression.isDefaultCampaign,
                impression.eventName, productId, impression.eventParams, impression.creativeId)
        val result = originalImpression.copy(campaignName = campaignName)
        analyticsTracker.track(type, result, data)
    }

    private fun trackNestedCampaigns(type: EventType, campaignRequest: CampaignImpression,
                                     productIds: List<String>) {
        // Each matching nested campaign gets its own impression, built from the parent's request
        // and renamed to the nested campaign.
        val nestedCampaigns = campaignRequest.campaign.nestedCampaigns
                ?.filter { it.productId in productIds }
                ?.map { nestedCampaign ->
                    campaignsTracker.getLastImpression(campaignRequest.campaign, campaignRequest.isDefaultCampaign,
                            campaignRequest.eventName, nestedCampaign.productId,
                            campaignRequest.eventParams, campaignRequest.creativeId
                    ).copy(campaignName =  nestedCampaign.name)
                }
        // A parent with no nested campaigns, or no matching ones, sends nothing. Otherwise all
        // impressions go out in one track call.
        if (nestedCampaigns != null && nestedCampaigns.isNotEmpty()) {
            analyticsTracker.track(type, nestedCampaigns)
        }
    }

    private fun trackNestedAdsCampaignImpression(campaignType: CampaignType, type: EventType, data: AdsImpressionData) {
        val campaignRequest = campaignsTracker.getLastCampaignRequest(campaignType)
        if (campaignRequest == null) {
            Logger.logError("Can't track nested ads campaign impression event: ${type.key}. " +
                    "Associated campaign for type $type was not found.")
            return
        }

        // The nested campaign is found through the product last clicked for this type, not through
        // a given product id.
        val productId = campaignsTracker.getClickedProductId(campaignType)
        val nestedCampaign = campaignRequest.nestedCampaign(productId)
        val name = nestedCampaign?.name
        val nestedCampaignType = campaignType.nestedCampaignType

        // Both the nested name and the nested campaign type must resolve; otherwise the impression
        // is only logged as an error.
        if (name != null && nestedCampaignType != null) {
            val impression = campaignsTracker.getLastImpression(nestedCampaignType, name, campaignRequest.isDefaultCampaign,
                    campaignRequest.eventName, productId, campaignRequest.eventParams, campaignRequest.creativeId)

            analyticsTracker.trackAdsEvent(type, impression, data)
        } else {
            Logger.logError("Can't track nested ads campaign impression: ${campaignRequest.campaign.name}. Nested campaign was not found: " +
                    "campaignName=$name, nestedCampaignType=$nestedCampaignType")
        }
    }

    private fun resolveOriginAdsCampaignType(type: CampaignType): CampaignType {
        return when (type) {
            // Only REWARDED_VIDEO is remapped, to the reward type the tracker last presented;
            // every other type passes through unchanged.
            CampaignType.REWARDED_VIDEO -> campaignsTracker.getLastPresentedRewardType()
            else -> type
        }
    }

    private fun init() {
        Logger.log("Client initialization.")

        // An explicit userId in the config takes precedence over the id ClientIdProvider produces
        // from storage.
        val clientId = config.userId ?: ClientIdProvider(generalStorage).getClientId()
        // userConfig must exist before the auth manager and the campaigns loader, which both
        // receive it.
        initConfig(clientId)

        // One OkHttpClient is shared by NetworkClient and the currency controller.
        val httpClient = createHttpClient()
        val networkClient = NetworkClient(httpClient, generalStorage)

        authManager = AuthorizationManager(networkClient, generalStorage, userConfig, sessionCounter)
        currencyController = CurrencyRatesController(androidApp, httpClient, generalStorage,
                config.enableCurrencyExchange, config.defaultCurrencyFile)
        analyticsTracker = AnalyticsTracker(androidApp, networkClient, authManager, generalStorage)
        campaignsLoader = CampaignsLoader(networkClient, authManager, generalStorage, sessionCounter, userConfig)
        purchaseTracker = PurchaseTracker(androidApp, networkClient, authManager)
        adsInfoController = AdvertisingInfoController(androidApp, generalStorage, authManager)

        // The combineLatest subscription is set up before the local context is applied, so the
        // initialization signal and later remote contexts are joined in order.
        observeContextLoaded()
        initWithLocalContext()

        // Statuses are restored last because their setters reach into components built above. Each
        // assignment also pushes the stored value out to those components.
        subscriptionStatus = SubscriptionState.fromValue(generalStorage.subscriptionState)
        inAppStatus = InAppStatus.fromValue(generalStorage.inAppStatus)
        authorizationStatus = AuthorizationStatus.fromValue(generalStorage.authorizationStatus)
        referrerId = generalStorage.referrerId
    }

    private fun createHttpClient(): OkHttpClient {
        // Logging and header interceptors run in the order added. Connect, read and write each
        // time out after 35 seconds.
        return OkHttpClient.Builder()
                .addInterceptor(HttpLogInterceptor())
                .addInterceptor(RequestHeaderInterceptor())
                .connectTimeout(35, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .writeTimeout(35, TimeUnit.SECONDS)
                .build()
    }

    private fun initConfig(clientId: String) {
        val application = com.talvotix.sdk.model.config.Application(androidApp, generalStorage, config.applicationName)
        // isNewUser is read once here; later changes in storage do not reach this User.
        val user = User(clientId, generalStorage.isNewUser)
        // The turnOffGeoIP getter reads storage, so the persisted flag is what userConfig starts
        // with.
        userConfig = UserConfig(androidApp, generalStorage, application, user, turnOffGeoIP)
    }

    private fun initWithLocalContext() {
        // The persisted context is applied first; the bundled default then only fills what it left
        // empty. The initialized flag and event come after both.
        setupStoredContext()
        setupDefaultContext()

        initialized.set(true)
        initLocalContextEvent.onNext(Unit)
    }

    private fun setupStoredContext() {
        // With no persisted context nothing is set here, and the default context supplies
        // everything.
        campaignsStorage.loadCampaignsContext()?.let { context ->
            Logger.log("Init local context.")

            context.limits?.let { limits ->
                limitsHolder.initLimits(limits)
            }
            // Campaigns are parsed with the resolved client id, which is available because
            // initConfig() has already run.
            campaignProvider.setCampaigns(context.parsedCampaigns(clientId))
            defaultProducts = context.defaultProducts ?: listOf()
            contentProvider.setContent(context.content)
            featuresProvider.setupFeatures(context.features ?: mapOf())
            trackedAppIds = context.trackedAppIds ?: setOf()
        }
    }

    private fun setupDefaultContext() {
        // A missing or unreadable bundled file returns null, and the default setup is skipped
        // entirely.
        loadDefaultContext()?.let { context ->
            Logger.log("Init default context.")

            // Default campaigns and default LTO content are always taken from the bundle, whatever
            // the stored context held.
            campaignProvider.setDefaultCampaigns(context.parsedCampaigns(clientId) ?: listOf())
            ltoCampaignManager.defaultContent = context.defaultContent ?: listOf()

            // The remaining fields are only filled when still empty. For example, a stored context
            // with an empty product list gets the bundle's products, while stored limits are kept
            // as they are.
            if (!limitsHolder.hasLimits()) {
                context.limits?.let { limits ->
                    limitsHolder.initLimits(limits)
                }
            }
            if (defaultProducts.isEmpty()) {
                defaultProducts = context.defaultProducts ?: listOf()
            }
            if (contentProvider.getContent() == null) {
                contentProvider.setContent(context.content)
            }
            if (trackedAppIds.isEmpty()) {
                trackedAppIds = context.trackedAppIds ?: setOf()
            }
            // Default features are always set; they sit alongside the features set from the stored
            // context instead of replacing them.
            featuresProvider.setupDefaultFeatures(context.features ?: mapOf())
        }
    }

    private fun observeContextLoaded() {
        // combineLatest waits for the local-init event. Each later context from the loader then
        // passes straight through, so every load reaches onContextLoaded.
        Observables.combineLatest(
                initLocalContextEvent,
                campaignsLoader.observeContextLoaded()
        ) { _, campaignsContext ->
            campaignsContext
        }
        .observeOn(Schedulers.io())
        .subscribeBy(
                onNext = { context ->
                    onContextLoaded(context)
                }
        )
    }

    private fun onContextLoaded(context: CampaignsContext) {
        // Pairs the device time at receipt with the context's own build time.
        contextSyncTime = ContextSyncTime(System.currentTimeMillis(), context.contextBuildTime.toMillis)

        Logger.log("Init remote context. contextSyncTime=$contextSyncTime")

        // The context is saved asynchronously before the in-memory state is replaced.
        backupContext(context)
        // Unlike the stored-context path, everything is overwritten without fallback checks.
        // Limits are kept only if the new context has none.
        campaignProvider.setCampaigns(context.parsedCampaigns(clientId))
        context.limits?.let { limits ->
            limitsHolder.initLimits(limits)
        }
        defaultProducts = context.defaultProducts ?: listOf()
        contentProvider.setContent(context.content)
        featuresProvider.setupFeatures(context.features ?: mapOf())
        trackedAppIds = context.trackedAppIds ?: setOf()

        // Emitted on the io thread; observeConfigLoaded() moves delivery to the main thread.
        configLoadedSubject.onNext(Unit)
    }

    private fun resetCachedConfig() {
        // trackedAppIds and the default campaigns are not cleared here. setupDefaultContext()
        // below refills the cleared fields from the bundle.
        campaignProvider.setCampaigns(null)
        limitsHolder.resetLimits()
        defaultProducts = listOf()
        contentProvider.setContent(null)
        featuresProvider.setupFeatures(mapOf())

        setupDefaultContext()
    }

    private fun checkAppInstalls() {
        // The installed-app check runs on an io thread, using whatever trackedAppIds hold when it
        // starts.
        Single.fromCallable {
            trackedAppIds.filter { androidApp.isAppInstalled(it) }.toSet()
        }
        .subscribeOn(Schedulers.io())
        .subscribeBy(
                onSuccess = { installedApps ->
                    val previousApps = generalStorage.trackedAppInstalls ?: setOf()
                    if (previousApps.size != installedApps.size || !previousApps.containsAll(installedApps)) {
                        analyticsTracker.trackAppInstallEvent(installedApps)
                        generalStorage.trackedAppInstalls = installedApps
                    }
                }
        )
    }

    private fun loadDefaultContext(): CampaignsContext? {
        // Returns null when loadStringFromFile gives null. Otherwise the JSON text is parsed into
        // a CampaignsContext.
        return androidApp.assets.loadStringFromFile(config.defaultConfig)?.let {
            JsonFacade.fromJson<CampaignsContext>(it, CampaignsContext::class.java)
        }
    }

    private fun backupContext(data: CampaignsContext) {
        // Saving runs on an io thread; nothing uses the result.
        Single.fromCallable {
            campaignsStorage.saveObject(data)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    private fun onDefaultCampaignProvided(type: CampaignType) {
        // The raw value of the type is recorded, not the enum itself.
        userConfig.addUsedDefaultCampaignType(type.rawValue)
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        // Android package broadcasts carry a "package:" data URI. Without this scheme the filter
        // would match none of them.
        intentFilter.addDataScheme("package")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null) {
                    return
                }

                // For a data URI like "package:com.example.game", the scheme-specific part is
                // "com.example.game". A missing intent or data ends the call quietly.
                val packageName = intent?.data?.encodedSchemeSpecificPart
                if (packageName == null) {
                    return
                }

                Logger.log("New package added: $packageName")
                ltoCampaignManager.onNewPackageInstall(packageName)
                campaignUpdateHandler.onNewPackageInstall(packageName)
            }
        }

        // A new receiver is created and registered on each foreground; the field keeps only the
        // latest one.
        androidApp.registerReceiver(receiver, intentFilter)
        packageAddedReceiver = receiver
    }

    private fun unregisterReceiver() {
        packageAddedReceiver?.let {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. The field is cleared in both cases, so the next call does nothing.
                androidApp.unregisterReceiver(it)
                packageAddedReceiver = null
            } catch (e: IllegalArgumentException) {
                packageAddedReceiver = null
                Logger.logError("Error while unregister receiver", e)
            }
        }
    }
}
