/*
 * Shows an account statement for a date range as a list, with a header and footer that sum it up.
 * Tapping a match or virtual-goods row opens it in a web view, and buyTickets starts a ticket
 * purchase. Date selection is handed to DataPickerHelper, and refresh runs getBalanceTask on a
 * coroutine scope tied to the main thread. getBalanceTask shows a progress dialog, sends the
 * account_statement request off the main thread, and passes a successful reply to parseResult.
 * parseResult refills the adapter and calls setTotalPeriod to write the period totals. onDestroy
 * releases the scope, the dialog and the billing connection.
 */
package com.syvavex.base.manageaccount

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.android.billingclient.api.SkuDetails
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.DataPickerHelper
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.support.WebViewActivity
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BalanceActivity : BaseActivity() {
    /**
     * Backing list for the adapter; ArrayAdapter keeps this same list, so adapter.clear and
     * adapter.add change it directly.
     */
    private var list: MutableList<BalanceCell.BalanceItem>? = null
    /**
     * Created in onCreate and its billing connection closed in onDestroy, so it is null before
     * onCreate runs.
     */
    private var ticketPurchase: TicketPurchase? = null
    private var adapter: Adapter? = null
    private val mSkuDetailsMap: MutableMap<String, SkuDetails> = HashMap()
    private val mSkuId1 = "game6_tickets_2"
    private val mSkuId2 = "game6_tickets_7"
    /**
     * Runs on the main dispatcher so coroutines can touch views between background steps;
     * cancelled in onDestroy.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Non-null only while a load is showing its dialog; getBalanceTask creates it and
     * dismissProgressDialog clears it.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Built with this activity at construction time; initControls starts it and onSubmit forwards
     * to it.
     */
    private val dataPickerHelper = DataPickerHelper(this);

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.balance_layout)
        
        val inflater = LayoutInflater.from(this)
        // The header is added before the adapter is set later in onCreate, which older ListView
        // versions require for header and footer views.
        val header = inflater.inflate(R.layout.balance_list_header, null)
        val listView = findViewById<ListView>(R.id.listView)
        listView?.addHeaderView(header)

        val footer = inflater.inflate(R.layout.balance_list_footer, null)
        footer.isClickable = true
        // Swallows clicks on the footer
        footer.setOnClickListener { view ->

        }
        
        val footerListView = findViewById<ListView>(R.id.listView)
        footerListView?.addFooterView(footer)

        setOnItemClickListener()

        list = ArrayList()
        ticketPurchase = TicketPurchase(this)
        // Passing the same ArrayList lets rows added through the adapter appear without any
        // separate copy.
        val mlist = list as List<BalanceCell.BalanceItem>
        adapter = Adapter(this, mlist)
        findViewById<ListView>(R.id.listView).adapter = adapter

        initControls()
    }

    private fun setOnItemClickListener() {
        val listView = findViewById<ListView>(R.id.listView)
        listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // pos counts the list's header row; id is the row's index in the adapter (-1 for
                // the header and footer), so only statement rows trigger an action.
                if (id >= 0 && id < adapter?.count ?: 0) {
                    val client = HTTPClient.getInstance()
                    // The id is used as the adapter index; it is not pos, which is shifted by one
                    // because of the header.
                    val item = adapter?.getItem(id.toInt())
                    val itemType = item?.type
                    if(itemType != null)
                    {
                        when (itemType) {
                            BalanceCell.BalanceItemType.MATCH -> {
                                // The user name is URL-encoded before it goes into the query,
                                // alongside the row id and the client session.
                                val url = String.format("https://www.board-play.example/cgi-bin/show_mt.plx?tid=%s&partner=GC&a_usr=%s&a_sid=%s", item?.id, URLEncoder.encode(client.user), client.session)
                                val intent = Intent(this@BalanceActivity, WebViewActivity::class.java)
                                intent.putExtra("url", url)
                                startActivity(intent)
                            }
                            BalanceCell.BalanceItemType.VIRTUAL_GOODS -> {
                                val url = String.format("https://www.board-play.example/cgi-bin/vgoodinfo.plx?id=%s&a_usr=%s&a_sid=%s", item?.id, URLEncoder.encode(client.user), client.session)
                                val intent = Intent(this@BalanceActivity, WebViewActivity::class.java)
                                intent.putExtra("url", url)
                                startActivity(intent)
                            }
                            else -> {
                                // No action for other types
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initControls() {
        findViewById<TextView>(R.id.withdrawnTitcketsLabel)?.setTextColor(-0x100000)
        findViewById<TextView>(R.id.addedTitcketsLabel)?.setTextColor(-0xff8000)

        // Инициализация выбора даты
        dataPickerHelper.launchDataPicker();

        // Runs after launchDataPicker so the helper has set itself up before the first update.
        dataPickerHelper.firstUpdate();
    }

    /**
     * The View parameter gives this the signature Android expects of a click handler named in a
     * layout.
     */
    fun onSubmit(view: View?) {
        dataPickerHelper.onSubmit()
    }

    fun refresh(datefrom: Calendar?, dateto: Calendar?) {
        scope.launch {
            getBalanceTask(datefrom, dateto)
        }
    }

    internal suspend fun getBalanceTask(datefrom: Calendar?, dateto: Calendar?) {
        // A dialog that is already showing is reused, so overlapping refreshes share one dialog;
        // the first to finish dismisses it, and the later dismiss call does nothing.
        if (progressDialog == null) {
            progressDialog = SafeProgressDialog.show(
                this,
                getString(R.string.loading), getString(R.string.wait)
            )
        }
        val result = withContext(Dispatchers.Default)
        {
            try {
                val fy = datefrom?.get(Calendar.YEAR)
                // Calendar months start at zero, so one is added. For example, March is MONTH 2
                // and is sent as "3". A null date sends month "1", and its year and day become the
                // text "null".
                val fm = (datefrom?.get(Calendar.MONTH) ?: 0) + 1
                val fd = datefrom?.get(Calendar.DAY_OF_MONTH)

                val ty = dateto?.get(Calendar.YEAR)
                val tm = (dateto?.get(Calendar.MONTH) ?: 0) + 1
                val td = dateto?.get(Calendar.DAY_OF_MONTH)

                val params = HashMap<String, String>()
                params["fy"] = fy.toString()
                params["ty"] = ty.toString()
                params["fm"] = fm.toString()
                params["tm"] = tm.toString()
                params["fd"] = fd.toString()
                params["td"] = td.toString()

                ApiWrapper.requestAction("account_statement", params)
            }
            catch (e: Exception)
            {
                // Any failure building or sending the request ends up here, and the user is then
                // shown the try-again message.
                null
            }
        }

        // The dialog is dismissed before either result branch, so it closes on success and on
        // error alike.
        dismissProgressDialog()

        if (result != null)
        {
            val code = result["code"]
            // Only a code of 0 counts as success; any other code shows the server's descr text.
            if (code != null && Integer.parseInt(code) == 0)
            {
                parseResult(result, datefrom, dateto)
            }
            else
            {
                MessageBox.show(this, R.string.error, result["descr"])
            }
        } 
        else 
        {
            MessageBox.show(this, R.string.error, R.string.try_again)
        }
    }

    private fun parseResult(result: Map<String, String>, datefrom: Calendar?, dateto: Calendar?) {
        // Old rows are removed first; new rows are collected in items and added only after the
        // loop.
        adapter?.clear()

        var periodIncome = 0.0
        var periodWaste = 0.0

        val items = ArrayList<BalanceCell.BalanceItem>()

        try {
            val jsonArr = JSONArray(result["rows"])
            val rows = jsonArr.length()
            var obj: JSONObject
            var balance: String? = ""
            var initialBalance: String? = ""
            var first = true
            for (i in 0 until rows) {
                obj = jsonArr.getJSONObject(i)

                // A missing or null type becomes UNKNOWN; other values are mapped by fromString.
                val type = if(obj.isNull("type")) BalanceCell.BalanceItemType.UNKNOWN else BalanceCell.BalanceItemType.fromString(obj.getString("type"))
                val id = obj.getString("event_id")
                val desc = obj.getString("description")
                val dateTime = String.format("%s %s, %s", getString(R.string.account_statement_time), obj.getString("date"), obj.getString("time"))
                val amount = obj.getString("amount")
                val rowBalance = String.format("%s %s", getString(R.string.account_statement_balance), obj.getString("acct_stamp"))
                val item = BalanceCell.BalanceItem(id, desc, dateTime, amount, rowBalance, type)

                items.add(item)

                // Positive amounts add to income; zero and negative amounts add to waste, so waste
                // is zero or negative. For example, amounts 5, -2 and -3 give income 5.0 and waste
                // -5.0.
                if (obj.getDouble("amount") > 0) {
                    periodIncome += obj.getDouble("amount")
                } else {
                    periodWaste += obj.getDouble("amount")
                }
                // The first row's acct_stamp is taken as the opening balance, and the last row's
                // acct_stamp becomes the closing balance. With no rows, both stay empty strings
                // and both totals stay 0.0.
                if (first) {
                    initialBalance = obj.getString("acct_stamp")
                    first = false
                }
                balance = obj.getString("acct_stamp")
            }
            setTotalPeriod(datefrom, initialBalance, dateto, balance, jsonArr, periodIncome, periodWaste)
        } 
        catch (e: JSONException) {
            // On a JSON error setTotalPeriod is skipped, but any rows parsed before the error are
            // still added below.
            if (Log.LOG_ENABLED) {
                Log.d("Cannot get account statement")
                e.printStackTrace()
            }
        }

        for (item in items) {
            adapter?.add(item)
        }
    }

    private fun setTotalPeriod(datefrom: Calendar?, initialBalance: String?, dateto: Calendar?, balance: String?, jsonArray: JSONArray, periodIncome: Double, periodWaste: Double) {
        val txt2 = resources.getString(R.string.balance_header2)
        // balance_header2 takes four arguments in order: start date, opening balance, end date and
        // closing balance.
        val text = String.format(txt2, df?.format(datefrom?.time), initialBalance, df?.format(dateto?.time), balance)

        findViewById<TextView>(R.id.balance_header_text)?.text = text

        Log.d(df?.format(datefrom?.time))
        // The formatted range is written back into the start and end fields so they match what was
        // loaded.
        findViewById<EditText>(R.id.startEdit)?.setText(df?.format(datefrom?.time))
        findViewById<EditText>(R.id.endEdit)?.setText(df?.format(dateto?.time))

        var txt = resources.getString(R.string.balance_footer1)
        // The footer count is the number of rows returned, not the number shown after a parse
        // error.
        txt = String.format(txt, jsonArray.length())
        findViewById<TextView>(R.id.totalLabel)?.text = txt

        txt = resources.getString(R.string.balance_footer2)
        txt = String.format(txt, periodIncome)
        findViewById<TextView>(R.id.addedTitcketsLabel)?.text = txt

        txt = resources.getString(R.string.balance_footer3)
        txt = String.format(txt, periodWaste)
        findViewById<TextView>(R.id.withdrawnTitcketsLabel)?.text = txt
    }

    fun buyTickets(view: View?) {
        BaseActivity.analyticsManager?.logEvent("buy_tickets_click")
        BaseActivity.analyticsManager?.logEvent("buy_tickets_account_statement")
        ticketPurchase?.startBuyTickets()
    }

    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        dismissProgressDialog()
        ticketPurchase?.closeBillingConnection()
    }

    class Adapter(context: Context, items: List<BalanceCell.BalanceItem>) : ArrayAdapter<BalanceCell.BalanceItem>(context, R.layout.balance_cell, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var cell = convertView
            // A recycled view is reused as it is; the balance_cell layout's root must be a
            // BalanceCell, or these casts throw.
            if (cell != null) {
                cell = cell as BalanceCell
            } else {
                val inflater = LayoutInflater.from(context)
                cell = inflater.inflate(R.layout.balance_cell, null) as BalanceCell
            }
            cell.setBalance(getItem(position))
            return cell
        }
    }

    companion object {
        /**
         * Shared by every instance and only set here; it is called from setTotalPeriod on the main
         * thread.
         */
        var df: SimpleDateFormat? = null

        init {
            // The locale comes from the app's own string resource, not from the device setting.
            // The pattern gives an abbreviated month name, a two-digit day and a four-digit year.
            val locale = BaseApplication.instance.getString(R.string.locale)
            df = SimpleDateFormat("MMM dd yyyy", Locale(locale))
            df?.timeZone = TimeZone.getDefault()
        }
    }
}
