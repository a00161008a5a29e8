/*
 * Stand-in for the in-app billing library (not served; billing services are not rebuilt): the
 * members that the app calls. The store answers unpaid: a purchase flow opens the store page and
 * nothing is bought unless a test delivers a purchase through handleActivityResult, as a store
 * would. Purchases are kept in the app's preferences, so every BillingProcessor sees the same ones.
 */
package com.anjlab.android.iab.v3

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

class PurchaseInfo(val responseData: String, val signature: String)

class TransactionDetails(val purchaseInfo: PurchaseInfo)

/** The purchases of one kind (products or subscriptions) that the device knows of. */
class BillingCache(context: Context, name: String) {
    private val prefs = context.getSharedPreferences("billing_$name", Context.MODE_PRIVATE)
    val products = HashMap<String, PurchaseInfo>()

    init { reloadIfNeeded() }

    fun reloadIfNeeded() {
        products.clear()
        for ((id, value) in prefs.all) {
            val json = JSONObject(value as String)
            products[id] = PurchaseInfo(json.getString("data"), json.getString("signature"))
        }
    }

    fun containsProduct(productId: String) = products.containsKey(productId)

    fun includesProduct(productId: String) = containsProduct(productId)

    internal fun put(productId: String, info: PurchaseInfo) {
        prefs.edit().putString(productId, JSONObject().put("data", info.responseData).put("signature", info.signature).toString()).apply()
        products[productId] = info
    }

    internal fun remove(productId: String) {
        prefs.edit().remove(productId).apply()
        products.remove(productId)
    }
}

class BillingProcessor(private val context: Context, licenseKey: String?, val eventHandler: IBillingHandler?) {

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
    }

    /** The store's purchase screen for a product. */
    inner class BillingService {
        fun getBuyIntent(apiVersion: Int, packageName: String, productId: String, type: String, payload: String): Bundle {
            val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName&product=$productId"))
            return Bundle().apply {
                putInt("RESPONSE_CODE", 0)
                putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, store, PendingIntent.FLAG_IMMUTABLE))
            }
        }
    }

    val purchaseCache = BillingCache(context, "products")
    val cachedProducts get() = purchaseCache
    val cachedSubscriptions = BillingCache(context, "subscriptions")
    val billingService = BillingService()
    val contextPackageName: String = context.packageName
    private var purchasePayload: String? = null

    /**
     * Always true here; the library's answer depends on its bound billing service.
     */
    fun isInitialized() = true

    fun isPurchased(productId: String): Boolean = purchaseCache.containsProduct(productId)

    fun savePurchasePayload(payload: String) {
        purchasePayload = payload
    }

    /**
     * Reads back this app's preferences only; nothing asks the store.
     */
    fun loadOwnedPurchasesFromGoogle(): Boolean {
        purchaseCache.reloadIfNeeded()
        cachedSubscriptions.reloadIfNeeded()
        return true
    }

    fun getPurchaseTransactionDetails(productId: String, cache: BillingCache): TransactionDetails? =
        cache.products[productId]?.let { TransactionDetails(it) }

    /**
     * Accepts every purchase without checking the merchant, unlike the library.
     */
    fun checkMerchant(details: TransactionDetails?) = true

    fun consumePurchase(productId: String): Boolean {
        purchaseCache.remove(productId)
        return true
    }

    fun reportBillingError(errorCode: Int, error: Throwable?) {
        eventHandler?.onBillingError(errorCode, error)
    }

    /** The store's answer to the purchase flow (request 32459). */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE) return false
        val purchaseData = data?.getStringExtra("INAPP_PURCHASE_DATA")
        val signature = data?.getStringExtra("INAPP_DATA_SIGNATURE")
        if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null) {
            reportBillingError(resultCode, null)
            return true
        }
        val productId = JSONObject(purchaseData).getString("productId")
        // The license key is ignored and the signature is stored unchecked.
        val info = PurchaseInfo(purchaseData, signature)
        purchaseCache.put(productId, info)
        eventHandler?.onProductPurchased(productId, TransactionDetails(info))
        return true
    }

    fun release() {}

    companion object {
        const val PURCHASE_FLOW_REQUEST_CODE = 32459
    }
}
