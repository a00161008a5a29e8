/*
 * Hosts the app's main screen: a three-page ViewPager with timer, settings and about pages, linked
 * to a TabLayout. It also runs the premium in-app purchase, banner, interstitial and native ads, a
 * What's New dialog, throttled update checks and an exit dialog. Ads load only while the premium
 * SKU is unpurchased and RewardedStore reports no active reward. A purchase passes through
 * TabActivityListener, which checks the receipt with a server before removing ads. Back presses
 * walk the pages down to the first one, then show either the interstitial or the exit dialog,
 * whose look changes when a native ad loads.
 */
package com.brarelix.focus.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewpager.widget.ViewPager

import app.adapters.ViewPagerAdapter
import app.exitdialog.AppSuggestionThreshold
import app.exitdialog.ExitDialog
import app.exitdialog.RateDialogThreshold
import app.rewards.RewardedStore
import app.settings.AboutAppFragment
import app.settings.SettingsFragment
import app.settings.TimerFragment
import app.ui.ThemedActivity
import app.updates.UpdateChecker
import app.welcome.DismissListener
import app.welcome.WelcomeDialog

import billing.verifier.PurchaseVerifier
import billing.verifier.VerificationListener

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.brarelix.focus.R
import com.brarelix.focus.utils.ui.CircularProgressBar

import common.utils.ServerAddress
import common.utils.ViewUtils

import kotlinx.android.synthetic.main.activity_main_tab.*

import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

class TabActivity : ThemedActivity() {

    // The primary TabActivity's purpose is to show Fragments.. such as TimerFragment, SettingsFragment and AboutFragment
    // Ads in this activity.. Banner Ad, Native Ad and Interstitial Ad.
    // In-App Purchases and Stuff like that!
    // And Show the Exit Dialog when there's no place to go back to..

    private lateinit var mBillingProcessor: BillingProcessor

    /**
     * The menu item that onCreateOptionsMenu adds with id 1. The menu reference is kept alongside
     * it so onActivityResult can remove the item later.
     */
    private var notificationItem: MenuItem? = null
    private var menu: Menu? = null
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * Assigned at the end of onCreate and replaced each time ClassExitListener.newAdLoaded fires.
     * The `!!` uses in onBackPressed and the ad callbacks rely on it having been set.
     */
    private var exitDialogHandler: ExitDialog? = null

    private lateinit var adapter: ViewPagerAdapter
    /**
     * The last snackbar shown, kept so that a page change can dismiss it.
     */
    private var snackbar: Snackbar? = null
    private lateinit var rewardHandler: RewardedStore

    private fun getPremiumSku(): String = getString(R.string.sku_premium)

    /**
     * The billing library gets the first chance to consume the result, which covers the purchase
     * flow started with request code 32459 in startPurchase. Request code 1010 is the notification
     * list opened from menu item id 1. When that screen returns RESULT_OK, the notifications item
     * is removed from the menu.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            if (menu != null && notificationItem != null) {
                menu!!.removeItem(notificationItem!!.itemId)
            }
        }

    }

    /**
     * Walks back one page at a time. On page 0, a user without premium or an active reward sees
     * the loaded interstitial, and its onAdClosed in onCreate opens the exit dialog afterwards. In
     * every other case the exit dialog opens directly.
     */
    override fun onBackPressed() {
        val fragIndex = viewPager.currentItem
        if (fragIndex != 0) viewPager.setCurrentItem(fragIndex - 1, true)
        else {
            if (!mBillingProcessor.isPurchased(getPremiumSku()) && !rewardHandler.isRewardActive()) {
                if (interstitialAd != null && interstitialAd!!.isLoaded) {
                    interstitialAd!!.show()
                    return
                }
            }
            exitDialogHandler!!.showExitDialog()
        }
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(i: Int) {}

        override fun onPageScrolled(i: Int, v: Float, i2: Int) {}

        // Toolbar titles follow the three pages added in onCreate. Any other index leaves the
        // title unchanged.
        override fun onPageSelected(i: Int) {
            snackbar?.dismiss()
            if (i == 0) {
                toolbar.title = "Focus"
            }
            if (i == 1) {
                toolbar.title = "Settings"
            }
            if (i == 2) {
                toolbar.title = "About"
            }
        }

    }

    /**
     * Billing callbacks. onProductPurchased is called both by the billing library and directly by
     * startPurchase's already-owned branch.
     */
    inner class TabActivityListener : BillingProcessor.IBillingHandler {
        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            // A non-cancellable dialog with an accent-tinted progress bar stays up until the
            // verifier reports back.
            val verifyView = View.inflate(this@TabActivity, R.layout.dialog_verify_purchase, null)
            verifyView.findViewById<CircularProgressBar>(R.id.progress).setProgressBarColor(getAccentColor())
            val verifyDialog = AlertDialog.Builder(this@TabActivity)
                .setCancelable(false)
                .setView(verifyView)
                .create()

            // Assumes non-null details. The receipt JSON and its signature are what is sent for
            // verification.
            val responseData = details!!.purchaseInfo.responseData
            val signature = details.purchaseInfo.signature

            val verificationListener = object : VerificationListener {
                // On a verification error the premium purchase is consumed, so the user is not
                // left owning an unverified item.
                override fun onVerificationError(exception: Exception) {
                    verifyDialog.dismiss()
                    getBillingProcessor().consumePurchase(getPremiumSku())
                    showSnackbar("Error! Please Contact the Developer.", false)
                }

                override fun onVerificationResult(isValid: Boolean?) {
                    verifyDialog.dismiss()
                    // A null result, or a product other than the premium SKU, dismisses the dialog
                    // and does nothing else.
                    if (isValid != null && productId == getPremiumSku()) {
                        if (isValid) {
                            showSnackbar("Ads Removed Successfully!", false)
                            (adapter.getItem(1) as SettingsFragment).onPurchaseCompleted()

                            // Drop the native ad from the exit dialog and fall back to a plain message
                            val exitDialog = exitDialogHandler!!
                            // The exit dialog is reset only if loadBackPressNativeAd had attached
                            // an ad view to it. Otherwise its builder already holds the plain
                            // message.
                            if (exitDialog.nativeAdView != null) {
                                exitDialog.builder.setView(null as View?)
                                exitDialog.builder.setTitle(null as CharSequence?)
                                exitDialog.builder.setMessage("Sure to Exit?")
                            }
                            // Clearing the interstitial reference stops onBackPressed and
                            // loadInterstitialAd from using it. destroyAdView then removes the
                            // banner from its holder.
                            clearInterstitialAd()
                            destroyAdView()
                        } else {
                            getBillingProcessor().consumePurchase(getPremiumSku())
                            showSnackbar("Error!", false)
                        }
                    }
                }
            }

            val serverUrl = ServerAddress.of("https://purchases.example/iab-verify/focus/verify2.php")
            // Throws IllegalArgumentException when the server URL, receipt or signature is blank.
            // In that case the dialog is never shown and no verification starts.
            require(
                serverUrl.trim().isNotEmpty() && responseData.trim().isNotEmpty() && signature.trim().isNotEmpty()
            ) { "Either of the Passed arguments (Server Url, Json-Response or Signature) are Empty or Not valid!" }
            verifyDialog.show()
            PurchaseVerifier(serverUrl, responseData, signature, verificationListener).execute()
        }

        override fun onPurchaseHistoryRestored() {}

        override fun onBillingError(errorCode: Int, error: Throwable?) {}
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_tab)
        setSupportActionBar(toolbar)
        val toolbarTitle = toolbar.getChildAt(0) as TextView
        toolbarTitle.typeface = Typeface.SERIF
        if (!isDarkTheme()) toolbarTitle.setTextColor(Color.DKGRAY)

        val welcomeDialog = WelcomeDialog(this)

        // Store the device width in dp once
        val widthPrefs = welcomeDialog.activity.getSharedPreferences("deviceWidthSize", Context.MODE_PRIVATE)
        // Written only when no width is stored yet. The value is pixels divided by density,
        // truncated: 1080 px at density 2.625 gives 411.43, stored as 411.
        if (widthPrefs.getInt("width", 0) == 0) {
            val display = welcomeDialog.activity.windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            val widthDp = (metrics.widthPixels / metrics.density).toInt()
            widthPrefs.edit().putInt("width", widthDp).apply()
        }

        rewardHandler = RewardedStore(this)

        // The BillingProcessor must exist before the isPurchased checks below, onBackPressed and
        // loadBackPressNativeAd, since they all read it.
        mBillingProcessor = BillingProcessor(this, null, TabActivityListener())
        if (!mBillingProcessor.isPurchased(getPremiumSku())) {
            // The banner depends on both conditions. The interstitial below is created for any
            // non-premium user, and onBackPressed checks the reward again before showing it.
            if (!rewardHandler.isRewardActive()) {
                // If the purchase wasn't made and neither was the Ad Reward earned, then show ads!
                adView = ViewUtils.createBannerAdView(this)
                adViewHolder.removeAllViews()
                adViewHolder.addView(adView)
                // The banner stays hidden unless an ad actually loads. showSnackbar relies on this
                // visibility to decide whether to anchor above it.
                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        adView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }
                }
                adView!!.loadAd(AdRequest.Builder().build())
            }

            interstitialAd = InterstitialAd(this@TabActivity)
            interstitialAd!!.adUnitId = resources.getString(R.string.admob_interstitial_ad_unit)
            // Closing the interstitial leads straight to the exit dialog, which completes the
            // back-press path started in onBackPressed.
            interstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    exitDialogHandler!!.showExitDialog()
                }
            }
            loadInterstitialAd()

        }

        adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(TimerFragment())
        adapter.addFragment(SettingsFragment())
        adapter.addFragment(AboutAppFragment())
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        // A rounded, accent-tinted indicator, inset 50 px on the left and right so it is narrower
        // than the tab.
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = 12.0F
        DrawableCompat.setTint(DrawableCompat.wrap(gradientDrawable), getAccentColor())
        tabLayout.setSelectedTabIndicator(InsetDrawable(gradientDrawable, 50, 0, 50, 0))


        // Bind icons to the TabLayout!
        tabLayout.getTabAt(0)!!.icon = ContextCompat.getDrawable(this, R.drawable.timer)
        tabLayout.getTabAt(1)!!.icon = ContextCompat.getDrawable(this, R.drawable.settings)
        tabLayout.getTabAt(2)!!.icon = ContextCompat.getDrawable(this, R.drawable.info)
        // Tab 0 starts selected, so it gets the selected tint and the other two get the unselected
        // one. In a dark theme both colors are white.
        val selectedColor = if (isDarkTheme()) Color.WHITE else getAccentColor()
        val unselectedColor = if (isDarkTheme()) Color.WHITE else Color.DKGRAY
        ViewUtils.setTint(tabLayout.getTabAt(0)!!.icon!!, selectedColor)
        ViewUtils.setTint(tabLayout.getTabAt(1)!!.icon!!, unselectedColor)
        ViewUtils.setTint(tabLayout.getTabAt(2)!!.icon!!, unselectedColor)

        viewPager.addOnPageChangeListener(pageChangeListener)
        // Extends ViewPagerOnTabSelectedListener so tab taps still move the pager. The overrides
        // only re-tint icons.
        tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                super.onTabUnselected(tab)

                // Unselected icons use alpha 190 out of 255, about 75% opacity. The initial tint
                // set above is fully opaque.
                val alphaAC = ColorUtils.setAlphaComponent(
                    if (isDarkTheme()) Color.WHITE else Color.DKGRAY,
                    190
                )
                assert(tab!!.icon != null)
                ViewUtils.setTint(tab.icon!!, alphaAC)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                val accentColor = if (isDarkTheme()) Color.WHITE else getAccentColor()
                assert(tab.icon != null)
                ViewUtils.setTint(tab.icon!!, accentColor)
            }
        })


        // Show WhatsNew dialog
        val version = welcomeDialog.activity.getSharedPreferences("Version_Info", Context.MODE_PRIVATE)
        var currentVersionCode: Int
        // A missing stored value reads as 0, so a fresh install with a positive version code also
        // sees the dialog.
        val prevVersionCode: Int = version.getInt("version", 0)
        try {
            currentVersionCode = welcomeDialog.activity.packageManager.getPackageInfo(welcomeDialog.activity.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            // If the package lookup fails, the current code becomes 0, which never exceeds the
            // stored value, so the dialog is skipped.
            currentVersionCode = 0
        }
        if (currentVersionCode > prevVersionCode) {
            val whatsNewView: View = View.inflate(welcomeDialog.activity, R.layout.dialog_whats_new, null)

            AlertDialog.Builder(welcomeDialog.activity)
                    .setTitle("Whats New")
                    .setCancelable(false)
                    .setView(whatsNewView)
                    .setPositiveButton("Great!", DismissListener(welcomeDialog))
                    .show()

            // Storing the current version code means the dialog appears only once per version
            // increase.
            val editor = version.edit()
            editor.putInt("version", currentVersionCode)
            editor.apply()
        }

        // App Suggestion/More From Me!
        AppSuggestionThreshold(this).configureAndCreate(getAccentColor())

        // Rating Dialog
        RateDialogThreshold(this)
            .configureAndCreate(getAccentColor())


        // Check for an update unless a newer version is already known
        val updateSPrefs = getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
        val lastKnownVersion: Int = updateSPrefs.getInt("version_code", 0)
        val currentAppVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            // toInt keeps only the low 32 bits of longVersionCode, which drops any
            // versionCodeMajor part.
            info.longVersionCode.toInt()
        } else {
            packageManager.getPackageInfo(packageName, 0).versionCode
        }

        // The update check is skipped only when a stored, non-zero version_code is higher than the
        // installed one, meaning a newer release is already known.
        if (!(lastKnownVersion != 0 && lastKnownVersion > currentAppVersion)) {
            // Check at most once every 48 hours
            var canCheckForUpdate = true
            if (getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE).getLong("lastCheck", 0L) != 0L) {
                // Compares whole hours since the epoch. For example, a last check at hour 100 and
                // a current hour of 130 gives 30, which is below 48, so no check runs. A stored
                // value of 0 means no earlier check and allows one.
                if (TimeUnit.MILLISECONDS.toHours(Calendar.getInstance().timeInMillis) - TimeUnit.MILLISECONDS.toHours(getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE).getLong(
                        "lastCheck",
                        0
                    )) < 48) canCheckForUpdate = false
            }
            if (canCheckForUpdate) UpdateChecker(this).execute()
        }

        // Each newAdLoaded builds a fresh ExitDialog with this same listener and requests another
        // native ad for it. The local class captures the activity through this@TabActivity.
        class ClassExitListener: ExitDialog.ExitListener {
            override fun newAdLoaded() {
                exitDialogHandler = ExitDialog(this@TabActivity, this)
                loadBackPressNativeAd()
            }
        }

        // Created last, after the billing processor and reward store that loadBackPressNativeAd
        // reads.
        exitDialogHandler = ExitDialog(this, ClassExitListener())
        loadBackPressNativeAd()
    }

    /**
     * The menu is kept so onActivityResult can remove the notifications item later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        this.menu = menu

        // Set the tint according to the Theme!
        var menuColor = Color.DKGRAY

        val prefs = getSharedPreferences("notificationCount", Context.MODE_PRIVATE)
        // Item id 1 with order 300 appears only while the stored count is above 0.
        // onOptionsItemSelected matches it by that literal id.
        if (prefs.getInt("count", 0) > 0) {
            val notificationsItem = menu.add(0, 1, 300, "Notifications")
            notificationsItem.setIcon(ContextCompat.getDrawable(this, R.drawable.notifs))
            notificationsItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            notificationItem = notificationsItem
        }

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)

            val icon = item.icon
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other uses of the same drawable resource.
                icon.mutate()
                if (isDarkTheme()) menuColor = Color.WHITE
                ViewUtils.setTint(icon, menuColor)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                // The request code 1010 is what onActivityResult checks before removing the
                // notifications item.
                startActivityForResult(Intent(this, NotificationListActivity::class.java), 1010)
                true
            }
            R.id.share -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share 'Focus' App")
                sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Hey there, \nTry this Android App 'Focus' which helps you Concentrate on your work by Completely Disabling / Locking your Phone for a specified time! " +
                                "\nhttps://play.google.com/store/apps/details?id=com.example.focus"
                )
                startActivity(Intent.createChooser(sharingIntent, "Share Via"))
                true
            }
            R.id.tut -> {
                if (viewPager.currentItem != 3) viewPager.setCurrentItem(3, true)
                true
            }
            else -> true
        }
    }

    /**
     * The banner's pause and resume follow the activity's lifecycle. Both are skipped when no
     * banner was created.
     */
    public override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    public override fun onResume() {
        super.onResume()
        adView?.resume()
        // Overlay permission is assumed below API 23. From API 26 on, this package must also be an
        // enabled notification listener. Because this runs on every resume, losing either
        // permission sends the user back to SplashActivity and finishes this screen.
        val hasOverlayDisplay =
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> true
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> Settings.canDrawOverlays(this)
                else -> Settings.canDrawOverlays(this) && NotificationManagerCompat.getEnabledListenerPackages(this)
                    .contains(packageName)
            }
        if (!hasOverlayDisplay) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    /**
     * The billing processor is released before the superclass teardown, and the banner is
     * destroyed afterwards.
     */
    override fun onDestroy() {
        mBillingProcessor.release()
        super.onDestroy()
        adView?.destroy()
    }


    /**
     * Runs the buy flow by hand through the billing service instead of the library's purchase
     * call. That lets the already-owned case route into TabActivityListener's server verification.
     */
    fun startPurchase() {
        // Runs the billing library's purchase flow directly for the premium in-app product

        val productId = getPremiumSku()

        // Billing Processor's Stuffs
        if (!mBillingProcessor.isInitialized() || TextUtils.isEmpty(productId) || TextUtils.isEmpty("inapp")) return

        try {
            // The payload has the form "inapp:<sku>:<random UUID>". It is saved on the processor
            // and passed to getBuyIntent.
            val purchasePayload = "inapp:$productId" + ":" + UUID.randomUUID().toString()
            mBillingProcessor.savePurchasePayload(purchasePayload)

            val bundle: Bundle? = mBillingProcessor.billingService.getBuyIntent(
                3,
                mBillingProcessor.contextPackageName,
                productId,
                "inapp",
                purchasePayload
            )
            if (bundle == null) return
            // On a zero response code the BUY_INTENT pending intent is launched, and its result
            // comes back through onActivityResult to the billing processor. A missing intent, or
            // any code other than 0 or 7, is reported through reportBillingError.
            val response = bundle.getInt("RESPONSE_CODE")
            when {
                response == 0 -> {
                    val pendingIntent = bundle.getParcelable<PendingIntent>("BUY_INTENT")
                    if (pendingIntent != null) {
                        startIntentSenderForResult(
                            pendingIntent.intentSender,
                            32459, Intent(), 0, 0, 0
                        )
                    } else mBillingProcessor.reportBillingError(103, null)
                }
                response != 7 -> mBillingProcessor.reportBillingError(101, null)
                else -> { // Handling for BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                    // Owned purchases are reloaded from Google only when neither cache knows the
                    // product, so that the lookup below can find it.
                    if (!mBillingProcessor.cachedProducts.includesProduct(productId) && !mBillingProcessor.cachedSubscriptions.includesProduct(
                            productId
                        )
                    ) {
                        mBillingProcessor.loadOwnedPurchasesFromGoogle()
                    }
                    var details =
                        mBillingProcessor.getPurchaseTransactionDetails(productId, mBillingProcessor.cachedProducts)
                    // A failed merchant check reports an error and stops before any verification.
                    if (!mBillingProcessor.checkMerchant(details)) {
                        Log.i("iabv3", "Invalid or tampered merchant id!")
                        mBillingProcessor.reportBillingError(104, null)
                        return
                    }
                    if (mBillingProcessor.eventHandler == null) return
                    // Falls back to the subscriptions cache when the products cache has no
                    // details. The result is then handed to the same verification path as a fresh
                    // purchase.
                    if (details == null) {
                        details = mBillingProcessor.getPurchaseTransactionDetails(productId, mBillingProcessor.cachedSubscriptions)
                    }
                    (mBillingProcessor.eventHandler as TabActivityListener)
                        .onProductPurchased(productId, details)
                }
            }
        } catch (e: java.lang.Exception) {
            // Any exception thrown while building or launching the purchase is logged and reported
            // to the billing processor as a billing error.
            Log.e("iabv3", "Error in purchase", e)
            mBillingProcessor.reportBillingError(110, e)
        }
    }

    fun getBillingProcessor(): BillingProcessor {
        return mBillingProcessor
    }

    /**
     * Does nothing for premium users, whose interstitial was never created, or after
     * clearInterstitialAd.
     */
    fun loadInterstitialAd() {
        if (interstitialAd != null) interstitialAd!!.loadAd(AdRequest.Builder().build())
    }



    /**
     * Each call inflates a new layout and builds a new loader. A failed load calls this method
     * again at once, so retries continue until a load succeeds.
     */
    fun loadBackPressNativeAd() {
        if (!mBillingProcessor.isPurchased(getPremiumSku())) {
            if (!rewardHandler.isRewardActive()) {
                // If Purchase wasn't done AND We haven't received ad reward recently! Then Show Ads!
                val adLoader =
                    AdLoader.Builder(this, getString(R.string.admob_back_press_native_ad_unit))
                val nativeAdLayout = View.inflate(this, R.layout.dialog_backpress_native_ad, null)

                // Fills the inflated layout's unified ad view from the ad before onAdLoaded
                // attaches that layout to the exit dialog.
                adLoader.forUnifiedNativeAd { nativeAd ->
                    bindNativeAdView(nativeAd, nativeAdLayout.findViewById(R.id.unified))
                }

                adLoader.withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // Try loading the Ads Again!
                        loadBackPressNativeAd()
                    }

                    override fun onAdLoaded() {
                        // Show the native ad inside the exit dialog
                        val exitDialog = exitDialogHandler!!
                        // Clears the builder's old view, stores the ad view so the purchase path
                        // can tell an ad is attached, then swaps the message for a title plus the
                        // ad layout.
                        exitDialog.builder.setView(null as View?)
                        exitDialog.nativeAdView = nativeAdLayout.findViewById(R.id.unified)
                        exitDialog.builder.setTitle("Sure to Exit?")
                        exitDialog.builder.setView(nativeAdLayout)
                        exitDialog.builder.setMessage(null as CharSequence?)
                    }
                })
                adLoader.build().loadAd(AdRequest.Builder().build())
            }
        }
    }

    /**
     * Only the reference is dropped. Without it, onBackPressed goes straight to the exit dialog.
     */
    fun clearInterstitialAd() {
        if (interstitialAd != null) interstitialAd = null
    }

    /**
     * The destroyed banner's reference is kept, so onPause, onResume and onDestroy still call into
     * it.
     */
    fun destroyAdView() {
        if (adView != null) adView!!.destroy()
        adViewHolder.removeAllViews()
    }

    fun showSnackbar(msg: String, isIndefinite: Boolean) {
        // Element 1 of the stack trace is the direct caller, so its source file name shows which
        // class asked for the snackbar. Only messages coming from TimerFragment get centered text.
        val callerFile = " " + Throwable().stackTrace[1].fileName
        Log.d("Focus", callerFile)
        val isTimerFrag = callerFile.indexOf("TimerFragment") >= 0

        // A LENGTH_INDEFINITE snackbar stays until dismissed. The page-change listener dismisses
        // it on any page switch.
        val actualDuration = if (isIndefinite) BaseTransientBottomBar.LENGTH_INDEFINITE else BaseTransientBottomBar.LENGTH_SHORT
        snackbar = Snackbar.make(coordinator, msg, actualDuration)
        val textView = snackbar!!.view.findViewById<TextView>(R.id.snackbar_text)
        if (isTimerFrag) textView.gravity = Gravity.CENTER
        // A visible banner becomes the anchor, so the snackbar appears above the ad instead of
        // covering it.
        if (adView != null) {
            if (adView!!.visibility == View.VISIBLE) snackbar!!.anchorView = adView
        }
        snackbar!!.show()
    }

    /**
     * The adView parameter shadows the banner field of the same name, so every use inside this
     * method refers to the native ad view.
     */
    fun bindNativeAdView(
        nativeAd: UnifiedNativeAd
        , adView: UnifiedNativeAdView
    ) {
        // Set ad assets.
        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.bodyView = adView.findViewById(R.id.appinstall_body)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.iconView = adView.findViewById(R.id.appinstall_app_icon)

        // An ad without an icon hides the icon view rather than leaving an empty image.
        val icon = nativeAd.icon
        if (icon != null) {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
        } else adView.iconView.visibility = View.GONE

        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        // Called after the asset views are registered and filled, so the SDK links clicks and
        // impressions to those views.
        adView.setNativeAd(nativeAd)
    }

}
