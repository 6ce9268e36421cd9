/*
 * Wraps FsBillingManagerExtended as a lazily created singleton that launches subscription
 * purchases, loads prices and shows a dialog when billing services are unavailable. The
 * constructor gives the manager callbacks that report a single purchase to the server and sync
 * subscriptions in two steps. oapiRequestSync turns the callback-based OapiRequest into a suspend
 * call that returns a RequestResponse, so those callbacks can await each server reply in sequence.
 * Public methods pass their results and errors to a BillingCallback.
 */
package com.galbeto.core.utils.billing

import android.app.Activity
import android.app.AlertDialog
import android.text.TextUtils
import cloud.itpub.api.PNDTracker
import com.galbeto.core.R
import com.galbeto.core.application.CoreApp
import com.galbeto.core.oapi.OapiRequest
import com.galbeto.core.utils.statistics.MetricaManager
import com.galbeto.core.utils.statistics.providers.IStatSendable
import com.fsbilling.FsBillingManagerExtended
import com.fsbilling.pojo.Meta
import com.fsbilling.pojo.Product
import com.fsbilling.pojo.Purchase
import com.fsbilling.pojo.RequestResponse
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.zip.CRC32
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope

class ExtendedBilling
{
    private var billingManager: FsBillingManagerExtended? = null

    constructor()
    {
        // The purchase and subscription lambdas call the suspend oapiRequestSync, so the manager
        // runs them as suspend code, and each returns the server's RequestResponse.
        billingManager = FsBillingManagerExtended(
            CoreApp.getAppContext(),
            { null },
            { purchase, product, meta ->
                val purchaseData = purchase.originalJson
                val purchaseSignature = purchase.signature

                val parameters = OapiRequest.Parameters()
                parameters.put("purchaseData", purchaseData)
                parameters.put("dataSignature", purchaseSignature)
                CoreApp.getGoogleAid()?.let { parameters.put("adv_id", it) }
                PNDTracker.getInstance().getDeviceId()
                    ?.let { parameters.put("pndtracker_id", it) }
                // meta is nullable, so source and placement are null when a purchase comes without
                // Meta.
                parameters.put("source", meta?.source)
                parameters.put("placement_id", meta?.placement)

                oapiRequestSync("billing.androidIAP", parameters)
            },
            { purchases, meta ->
                // Sends CRC32 hashes of auto-renewing purchase tokens; the server answers with the
                // hashes it doesn't know, and the full data of those purchases is sent afterwards.
                val hashList = arrayListOf<Long>()
                for (purchase: Purchase in purchases)
                    if (purchase.isAutoRenewing)
                        // Only auto-renewing purchases are reported, and a null token is hashed as
                        // an empty string.
                        hashList.add(getCrc32(purchase.token ?: "") ?: 0L)
                // For example, hashes 123 and 456 become "123,456", and no auto-renewing purchases
                // give an empty string.
                val hash = TextUtils.join(",", hashList)
                val parameters = OapiRequest.Parameters()
                parameters.put("hashList", hash)
                val response = oapiRequestSync("billing.androidSyncSubs", parameters)
                if (response.success)
                {
                    // On success, body is the JsonElement from onSuccess, read as an object whose
                    // not_found field is a comma-separated string of hashes.
                    val responseData = response.body as JsonObject
                    if (responseData.has("not_found"))
                    {
                        val nF = responseData.asJsonObject["not_found"].asString
                        if (!nF.isNullOrEmpty())
                        {
                            val purchasesToAttach = JsonArray()
                            // Each returned hash is parsed as a Long and compared with the CRC32
                            // of every purchase token, not only the auto-renewing ones. A hash
                            // listed twice therefore attaches the same purchase twice, and a
                            // non-numeric entry makes toLong throw.
                            for (nf: String in nF.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
                                for (purchase: Purchase in purchases)
                                    if (getCrc32(purchase.token ?: "") == nf.toLong())
                                        purchasesToAttach.add(purchase.originalJson)
                            if (purchasesToAttach.size() > 0)
                            {
                                val parametersToAttach = OapiRequest.Parameters()
                                parametersToAttach.put("subsData", purchasesToAttach.toString())
                                // The second call uses the same method but sends subsData instead
                                // of hashList, and its response replaces the first one as the
                                // callback result.
                                return@FsBillingManagerExtended oapiRequestSync(
                                    "billing.androidSyncSubs",
                                    parametersToAttach
                                )
                            }
                        }
                    }
                }
                // Reached when the first request failed, nothing was reported missing, or no token
                // matched a missing hash.
                return@FsBillingManagerExtended response
            },
            { },
            true
        )
    }

    companion object
    {
        // Created on the first read of instance and reused afterwards, so repeated reads share one
        // billing manager.
        private var billingExtendedInstance: ExtendedBilling? = null
        val instance: ExtendedBilling
            get()
            {
                if (billingExtendedInstance == null)
                    billingExtendedInstance = ExtendedBilling()
                return billingExtendedInstance!!
            }
    }

    interface BillingCallback
    {
        fun success()
        fun call(products: List<Product>?)
        fun onUnavailableServicesCallback(error: String)
    }

    fun launchSubBillingFlow(
        activity: Activity,
        productId: String,
        source: String? = null,
        paywallId: String? = null,
        callback: BillingCallback
    )
    {
        // Each purchase runs on the context of a new MainScope. Success passes no purchase details
        // on, and the error is forwarded only as its string form.
        billingManager?.buySub(
            MainScope().coroutineContext,
            activity,
            productId, null,
            Meta(source = source, placement = paywallId),
            { _, _, _ -> callback.success() },
            { _, error -> callback.onUnavailableServicesCallback(error.toString()) }
        )
    }

    fun getPrices(skuList: ArrayList<String>, callback: BillingCallback)
    {
        // One product type is chosen for the whole list, so a mixed list is requested entirely as
        // subscriptions.
        billingManager?.getPrices(
            CoroutineScope(Dispatchers.Main),
            skuList, getTypeBySkuList(skuList),
            { products -> callback.call(products) },
            { _, error -> callback.onUnavailableServicesCallback(error.toString()) }
        )
    }

    private suspend fun oapiRequestSync(method: String, parameters: OapiRequest.Parameters) =
        suspendCoroutine<RequestResponse> { contiunation ->
            OapiRequest(method, parameters).send(object : OapiRequest.OapiCallback
            {
                override fun onSuccess(result: JsonElement?)
                {
                    contiunation.resume(RequestResponse(true, result))
                }

                override fun onError(error: String?)
                {
                    contiunation.resume(RequestResponse(false, error))
                }
            })
        }

    // The result is an unsigned 32-bit checksum of the UTF-8 bytes, held in a Long from 0 to
    // 4294967295. The sync callback compares these numbers with the ones the server returns.
    private fun getCrc32(value: String): Long?
    {
        val crc = CRC32()
        crc.update(value.toByteArray())
        return crc.value
    }

    // For example, ["a", "b_subscr_1"] gives "subs", while an empty list or a list with no match
    // gives "inapp".
    private fun getTypeBySkuList(skulist: List<String>) : String
    {
        for (sku: String in skulist)
            if (sku.contains("subscr"))
                return ProductType.SUBS.stringValue
        return ProductType.INAPP.stringValue
    }

    enum class ProductType(val stringValue: String)
    {
        INAPP("inapp"),
        SUBS("subs")
    }

    fun showUnavailableBillingPopup(activity: Activity?)
    {
        // The dialog needs a live activity, so nothing is shown or counted when the activity is
        // missing, finishing, destroyed or being recreated.
        if (activity == null ||
            activity.isDestroyed ||
            activity.isFinishing ||
            activity.isChangingConfigurations
        ) return

        // The metric event is sent only when the popup is actually about to appear.
        MetricaManager.getInstance().send(
            IStatSendable.STATS_PROVIDER.YA_METRICS,
            "BILLING",
            "billing_unavailable_popup"
        )

        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.error)
            .setMessage(CoreApp.getAppContext().getString(R.string.vip_status_billing_services_unavailable))
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener {  }

        val dialog = builder.create()
        dialog.show()
    }
}
