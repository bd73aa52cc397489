/*
 * Runs in-app ticket purchases. It asks the game server whether the player may buy, offers two
 * ticket packs, starts the Play Billing flow, sends each completed purchase receipt to the server
 * and consumes purchases from the store. Constructing the class connects the billing client at
 * once. After a successful setup it loads pack details into skuDetailsMap and replays
 * already-owned purchases through purchaseProcessing. New purchases arrive in checkBillingResult,
 * owned ones in purchaseProcessing, and both run addTickets coroutines on the main-dispatched
 * scope, with one job recorded per purchase in addTicketTaskMap. Result dialogs reconnect the TCP
 * client and end the billing connection when the user presses OK.
 */
package com.syvavex.base.purchaseTickets

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.DisturbActivity
import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.support.ContactUsActivity
import com.zenberel.utils.SafeProgressDialog

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Every dialog is built on this activity, so each show is guarded by isFinishing to avoid showing
 * a window on an activity that is closing.
 */
class TicketPurchase (var activity: AppCompatActivity) {

    private var billingClient: BillingClient? = null
    /**
     * Reset to the 2-ticket pack each time purchaseTickets opens the chooser, matching the
     * preselected index 0.
     */
    private var selectSkuId = SKU_2_TICKETS
    /**
     * Filled asynchronously by querySkuDetails after billing setup and empty until then. While it
     * is empty, launchBilling does nothing and purchaseTickets shows fallback prices.
     */
    private var skuDetailsMap: MutableMap<String, SkuDetails> = HashMap()
    /**
     * With a SupervisorJob, a failing addTickets child does not cancel the other coroutines
     * launched in this scope.
     */
    private val job = SupervisorJob()
    internal var coroutineScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Keyed by Purchase. A null or missing value means no send is in progress, and addTickets
     * resets its own entry to null when it finishes normally.
     */
    private val addTicketTaskMap = hashMapOf<Purchase, Job?>()

    /**
     * Starting the connection here means that simply creating the object triggers a replay of
     * owned purchases once setup succeeds.
     */
    init{
        initBilling()
    }

    /**
     * Behind the guest check, this shows a loader, asks the server "can_buy" off the main thread,
     * dismisses the loader, then either opens the pack chooser or shows the server's reason in an
     * alert.
     */
    fun startBuyTickets(){
        GuestPlayerManager(activity).launchCheckGuestAndBlockAction(
            0,
            "TICKET") {
            coroutineScope.launch {
                var dialog: ProgressDialog? = null
                if (!activity.isFinishing) {
                    dialog = SafeProgressDialog.show(activity,
                        "Loading",
                        "Please wait")
                }
                // Any network or parse exception is printed and yields a null response, so the
                // code below sees no usable JSON and shows nothing.
                val response = withContext(Dispatchers.Default) {
                    var res: Map<String, String>? = null
                    try {
                        res = ApiWrapper.requestAction("can_buy", null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    res
                }
                if (!activity.isFinishing) {
                    // This is an exact class comparison, so subclasses of BalanceActivity do not
                    // get their buyTickets button re-enabled here.
                    if (this@TicketPurchase.activity.javaClass === BalanceActivity::class.java) {
                        (this@TicketPurchase.activity.findViewById<View>(R.id.buyTickets) as Button).isEnabled = true
                    }
                    dialog?.dismiss()
                }
                try {
                    var respStr: String? = null
                    val json = JSONObject(response)
                    // A response without "code" ends silently with no dialog. For example,
                    // {"code":0,"allowed":1} opens the chooser,
                    // {"code":0,"allowed":0,"reason":"x"} alerts "x", and {"code":3} with no descr
                    // alerts SOMETHING_WRONG.
                    if (json.has(CODE)) {
                        val canBuy = json.getInt(CODE) == 0
                        if (canBuy) {
                            if (json.getInt("allowed") == 1) {
                                BaseActivity.analyticsManager?.logEvent("buy_tickets_can_buy")
                                purchaseTickets()
                            } else {
                                // A missing reason makes getString throw a JSONException, which is
                                // caught below, so no alert appears.
                                val reason = json.getString(REASON)
                                // An empty reason leaves respStr null, so the refusal shows no
                                // alert.
                                if (reason.isNotEmpty()) {
                                    respStr = json.getString(REASON)
                                }
                            }
                        } else {
                            respStr = if (json.has(DESCR)) {
                                json.getString(DESCR)
                            } else {
                                SOMETHING_WRONG
                            }
                        }
                        if (respStr != null) {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle(null)
                            builder.setMessage(respStr)
                            builder.setNegativeButton(R.string.ok, null)
                            builder.setPositiveButton(R.string.contact_us_title
                            ) { _, _ -> startContactUsActivity() }

                            if (!activity.isFinishing) {
                                builder.show()
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        }
    }

    internal fun startContactUsActivity() {
        val contactUsIntent = Intent(activity, ContactUsActivity::class.java)
        activity.startActivity(contactUsIntent)
    }

    /**
     * All purchase updates from the billing flow are routed to checkBillingResult.
     */
    private fun initBilling() {
        billingClient = BillingClient.newBuilder(activity).setListener(object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
                checkBillingResult(billingResult, list)
            }
        }).enablePendingPurchases().build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup loads details and replays purchases. Any other result
                // leaves skuDetailsMap empty, so the buy button cannot launch a flow.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // querySkuDetails returns before its result arrives, while purchaseProcessing
                    // reads owned purchases straight away.
                    querySkuDetails()
                    purchaseProcessing()
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }

    private fun logEvent(eventName: String) {
        BaseActivity.analyticsManager?.logEvent(eventName)
    }

    private fun logEvent(eventName: String, eventArgs: HashMap<String, Any>) {
        BaseActivity.analyticsManager?.logEvent(eventName, eventArgs)
    }

    /**
     * Logs every listed response code under "descr". Only OK sends purchases to the server, and
     * ITEM_ALREADY_OWNED tells the user the payment is being verified. Codes not listed are
     * ignored.
     */
    private fun checkBillingResult(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        val eventParams = HashMap<String, Any>()
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                eventParams["descr"] = "SERVICE_TIMEOUT"
                logEvent("buy_tickets_billing_result", eventParams)
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                eventParams["descr"] = "FEATURE_NOT_SUPPORTED"
                logEvent("buy_tickets_billing_result", eventParams)
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                eventParams["descr"] = "SERVICE_DISCONNECTED"
                logEvent("buy_tickets_billing_result", eventParams)
            }
            BillingClient.BillingResponseCode.OK -> {
                eventParams["descr"] = "OK"
                logEvent("buy_tickets_billing_result", eventParams)
                purchases?.forEach { purchase ->
                    addTicketTaskMap[purchase] = coroutineScope.launch {
                        addTickets(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                eventParams["descr"] = "USER_CANCELED"
                logEvent("buy_tickets_billing_result", eventParams)
                logEvent("buy_tickets_canceled_purchase_subscription")
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                eventParams["descr"] = "SERVICE_UNAVAILABLE"
                logEvent("buy_tickets_billing_result", eventParams)
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                eventParams["descr"] = "BILLING_UNAVAILABLE"
                logEvent("buy_tickets_billing_result", eventParams)
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                eventParams["descr"] = "ITEM_UNAVAILABLE"
                logEvent("buy_tickets_billing_result", eventParams)
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                eventParams["descr"] = "DEVELOPER_ERROR"
                logEvent("buy_tickets_billing_result", eventParams)
            }
            BillingClient.BillingResponseCode.ERROR -> {
                eventParams["descr"] = "ERROR"
                logEvent("buy_tickets_billing_result", eventParams)
                logEvent("buy_tickets_error_purchasing")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                eventParams["descr"] = "ITEM_ALREADY_OWNED"
                logEvent("buy_tickets_billing_result", eventParams)
                showResultDialog("Your payment is being verified")
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                eventParams["descr"] = "ITEM_NOT_OWNED"
                logEvent("buy_tickets_billing_result", eventParams)
            }
        }
    }

    /**
     * Requests details for both ticket packs as in-app products. Only an OK result updates the
     * map, keyed by SKU id.
     */
    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
        val skuList = ArrayList<String>()
        skuList.add(SKU_2_TICKETS)
        skuList.add(SKU_7_TICKETS)
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                skuDetailsList?.forEach { skuDetails ->
                    skuDetailsMap[skuDetails.sku] = skuDetails
                }
            }
        }
    }

    /**
     * Sends the purchase's original JSON as "receipt" to "google_ack_money" on a background
     * dispatcher, then handles the server code on the main dispatcher and clears this purchase's
     * task entry.
     */
    internal suspend fun addTickets(purch: Purchase){
        val response = withContext(Dispatchers.Default) {
            var res: Map<String, String>? = null
            val sentToServer = HashMap<String, String>()
            val eventParams = HashMap<String, Any>()
            sentToServer[RECEIPT] = purch.originalJson
            eventParams[RECEIPT] = purch.originalJson
            logEvent("buy_tickets_send_to_server", eventParams)
            try {
                // Exceptions are swallowed, leaving res null.
                res = ApiWrapper.requestAction("google_ack_money", sentToServer)
            } catch (e: Exception) {

            }
            res
        }

        // A null response becomes an empty object with no "code", so nothing is shown and the
        // entry is simply cleared.
        val jsonObj = JSONObject(response ?: emptyMap<String, String>())
        if (jsonObj.has(CODE)) {
            try {
                when (jsonObj.getInt(CODE)) {
                    // Consumption happens here only if the store already marks the purchase
                    // acknowledged. The success dialog shows either way.
                    0 -> {
                        val eventParams = HashMap<String, Any>()
                        eventParams[RECEIPT] = purch.originalJson
                        logEvent("buy_tickets_update_ok", eventParams)
                        if (purch.isAcknowledged) {
                            consumeSku(purch)
                        }
                        showResultDialog("Tickets successfully purchased")
                    }
                    58 -> {
                        val eventDescr = jsonObj.getString(CODE) + ": " + jsonObj.getString(DESCR)
                        val eventParams = HashMap<String, Any>()
                        eventParams[DESCR] = eventDescr
                    }
                    84 -> {
                        showResultDialog("Payment sent for review")
                        val eventParams = HashMap<String, Any>()
                        eventParams[DESCR] = "Payment sent for review"
                        logEvent("buy_tickets_update_fail", eventParams)
                    }
                    else -> {
                        // If descr is missing, getString throws, and the catch below rethrows that
                        // as a RuntimeException, which skips the reset of the map entry.
                        val eventDescr = jsonObj.getString(CODE) + ": " + jsonObj.getString(DESCR)
                        val eventParams = HashMap<String, Any>()
                        eventParams[DESCR] = eventDescr
                        logEvent("buy_tickets_update_unknown_code", eventParams)
                    }
                }
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
        // Clearing the entry lets a later purchaseProcessing run send this purchase again if it is
        // still unacknowledged.
        addTicketTaskMap[purch] = null
    }

    /**
     * Replays in-app purchases already owned on the device. Unacknowledged purchased or
     * unspecified ones are sent to the server unless a job is already recorded. Unacknowledged
     * pending ones are logged and consumed. Acknowledged ones in any of the three states are
     * consumed, so the same pack can be bought again.
     */
    private fun purchaseProcessing() {
        val ownedPurchases = queryPurchases()

        ownedPurchases?.forEach { purchase ->

            if (!purchase.isAcknowledged) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED, Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        if (addTicketTaskMap[purchase] == null) {
                            addTicketTaskMap[purchase] = coroutineScope.launch {
                                addTickets(purchase)
                            }
                        }
                    }
                    Purchase.PurchaseState.PENDING -> {
                        val eventParams = HashMap<String, Any>()
                        eventParams["descr"] = "Гугл долго проверял запрос"
                        logEvent("buy_tickets_update_fail", eventParams)
                        consumeSku(purchase)
                    }
                }
            } else {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED,
                    Purchase.PurchaseState.PENDING,
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        consumeSku(purchase)
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. OK reconnects the TCP client,
     * ends this billing connection and finishes BalanceActivity or DisturbActivity.
     */
    private fun showResultDialog(messageText: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(messageText)
        builder.setPositiveButton(R.string.ok
        ) { _, _ ->
            try {
                BaseApplication.instance.connectManager.tcpClient?.reconnect()
                // After this, the ended client is not reconnected by this class, so another
                // purchase needs a new TicketPurchase.
                closeBillingConnection()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (activity is BalanceActivity) {
                activity.finish()
            } else if (activity is DisturbActivity) {
                activity.finish()
            }
        }

        builder.setCancelable(false)
        if (!activity.isFinishing) {
            builder.show()
        }
    }

    fun closeBillingConnection() {
        billingClient?.endConnection()
    }

    /**
     * Shows the two packs with store prices once the details are loaded, and fixed fallback prices
     * before that.
     */
    internal fun purchaseTickets() {
        selectSkuId = SKU_2_TICKETS
        val price2 = skuDetailsMap[SKU_2_TICKETS]?.price ?: "$2.99"
        val price7 = skuDetailsMap[SKU_7_TICKETS]?.price ?: "$9.99"
        val variants = arrayOf("Set of 2 Tickets $price2", "Set of 7 Tickets $price7")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.buy_tickets)
        builder.setSingleChoiceItems(variants, 0) { _, which ->
            when (which) {
                0 -> selectSkuId = SKU_2_TICKETS
                1 -> selectSkuId = SKU_7_TICKETS
            }
        }
        builder.setPositiveButton(R.string.subscription_prompt_continue
        ) { _, _ ->
            BaseActivity.analyticsManager?.logEvent("buy_$selectSkuId")
            BaseActivity.analyticsManager?.logEvent("buy_tickets_continue")
            launchBilling(selectSkuId)
        }
        builder.setNegativeButton(R.string.subscription_prompt_cancel
        ) { _, _ -> }
        val tmpAlert = builder.create()
        tmpAlert.setCanceledOnTouchOutside(false)
        if (!activity.isFinishing) {
            tmpAlert.show()
        }
    }

    /**
     * Does nothing if the details for skuId have not been loaded, so the user sees no billing
     * screen in that case.
     */
    private fun launchBilling(skuId: String) {
        val skuDetails = skuDetailsMap[skuId]
        skuDetails?.let { skuDetailsNonNull ->
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsNonNull).build()
            billingClient?.launchBillingFlow(activity, billingFlowParams)
        }
    }

    /**
     * Returns null when billingClient is null or the result has no list, which purchaseProcessing
     * treats as nothing to replay.
     */
    private fun queryPurchases(): List<Purchase>? {
        val result = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
        return result?.purchasesList
    }

    /**
     * Consumes by purchase token. The listener ignores the result, so a failed consume is neither
     * logged nor retried.
     */
    private fun consumeSku(purchase: Purchase) {
        val consumeResponseListener = object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {

            }
        }
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient?.consumeAsync(consumeParams, consumeResponseListener)
    }

    /**
     * Keys and values shared by the server JSON, analytics parameters and the two pack SKU ids
     * queried from the store.
     */
    companion object {

        private const val CODE = "code"

        private const val REASON = "reason"

        private const val DESCR = "descr"

        private const val SOMETHING_WRONG = "Something wrong happened while purchasing!"

        private const val RECEIPT = "receipt"
        private const val SKU_2_TICKETS = "game6_tickets_2"
        private const val SKU_7_TICKETS = "game6_tickets_7"
    }
}
