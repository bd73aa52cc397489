/*
 * Shows a contact form whose topic list and form key are fetched from the support endpoint, then
 * posts the completed form back as a multipart request. Loading starts from onResume on a
 * main-thread coroutine scope. Network work runs on the default dispatcher, and the results are
 * stored in categoriesList and key. The topic picker writes selectedCategoryIndex; submit()
 * validates the fields before starting the submit task, which maps that index back to a category
 * id. When the HTTP client already has a user, the login field is locked and the screen reports
 * that it requires authorization.
 */
package com.syvavex.base.support

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.GameConfig
import com.syvavex.base.R
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.ui.dialogs.DialogHelper
import com.zenberel.utils.AdvancedLogger
import com.zenberel.utils.CenteredListView
import com.zenberel.utils.DIPConvertor
import com.zenberel.utils.InputStreamUtils
import com.zenberel.utils.InternetConnection
import com.zenberel.utils.Log
import com.zenberel.utils.MessageBox
import com.zenberel.utils.ParseUtils
import com.zenberel.utils.SharedHTTPClient

import java.nio.charset.Charset
import java.util.LinkedList
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.http.NameValuePair
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntity
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.entity.mime.content.StringBody
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class ContactUsActivity : BaseActivity() {
    /**
     * Set only in onCreate when the HTTP client holds a non-empty user; isAuthorizationRequires
     * returns it unchanged.
     */
    private var isAuthorised = false
    /**
     * Created by the initialization task. The submit task and onDestroy reach it through ?. calls,
     * so a submit before any initialization shows no progress dialog.
     */
    private var dialog: DialogHelper? = null
    /**
     * -1 means no topic chosen yet. submit() refuses to send while it is -1, and the picker's OK
     * moves it to 0 or higher.
     */
    private var selectedCategoryIndex = -1
    /**
     * Bound to the main dispatcher, so code after each withContext block updates views on the UI
     * thread; onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Form key from the initialization response, sent back unchanged as the "key" part on submit.
     */
    private var key: String? = null
    /**
     * Becomes true only inside a load that received code 0, which stops onResume from starting
     * further loads.
     */
    private var initialized = false
    private var initJob: Job? = null
    /**
     * Filled in the key order of the response's categories object. Picker rows and
     * selectedCategoryIndex both index into it.
     */
    private val categoriesList = LinkedList<Category>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        findViewById<TextView>(R.id.headerTitle).text = getString(R.string.contact_us)

        (findViewById<View>(R.id.tvVersionName) as? TextView)?.text = "v." + BaseApplication.getInstance().versionName

        val httpClient = HTTPClient.getInstance()

        // With a stored user, the login field shows that user and cannot be focused, touched or
        // edited. Otherwise it is hidden and isAuthorised stays false.
        if (!TextUtils.isEmpty(httpClient.user)) {
            (findViewById<View>(R.id.loginEdit) as? EditText)?.setText(httpClient.user)
            (findViewById<View>(R.id.loginEdit) as? EditText)?.isFocusable = false
            (findViewById<View>(R.id.loginEdit) as? EditText)?.isFocusableInTouchMode = false
            (findViewById<View>(R.id.loginEdit) as? EditText)?.isClickable = false
            (findViewById<View>(R.id.loginEdit) as? EditText)?.isEnabled = false
            isAuthorised = true
        } else {
            findViewById<EditText>(R.id.loginEdit).visibility = View.GONE
        }

        setOnClickListener()
    }

    /**
     * The topic and submit views are cast with as?, so if either is not a Button it simply gets no
     * listener.
     */
    private fun setOnClickListener() {
        findViewById<Button>(R.id.buttonBack).setOnClickListener { finish() }

        (findViewById<View>(R.id.topicEdit) as? Button)?.setOnClickListener { showTopicsPicker() }

        (findViewById<View>(R.id.submitButton) as? Button)?.setOnClickListener { submit() }
    }

    override fun onResume() {
        super.onResume()
        // Initialization is retried on every resume until one load succeeds, and only then does
        // the flag turn true. A resume while a load is still running does not start a second one.
        if (!initialized && initJob?.isActive != true) {
            // The job is kept so that the isActive check above can tell whether a load is still
            // running.
            initJob = scope.launch { launchInitializationTask() }
        }

        // The config check runs on every resume, whether or not initialization has succeeded.
        val config = GameConfig.getCurrentConfig()
        if (config.needsUpdate()) {
            config.update()
        }
    }

    override fun isAuthorizationRequires(): Boolean {
        return isAuthorised
    }

    /**
     * Builds a modal wheel of category names. Scrolling changes selectedCategoryIndex right away,
     * so the old value is saved and restored on Cancel or dismissal.
     */
    private fun showTopicsPicker() {
        val previousSelectedPosition = selectedCategoryIndex
        val builder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null)
        val view = dialogView.findViewById<CenteredListView>(R.id.yearPicker)
        val adapter = ArrayAdapter<String>(this, R.layout.simple_cell)

        for (item in categoriesList) {
            adapter.add(item.name)
        }
        view.adapter = adapter
        view.setCellHeight(DIPConvertor.dptopx(48))
        // With nothing chosen yet, the wheel opens on the first row.
        view.setSelectedIndex(if (selectedCategoryIndex == -1) 0 else selectedCategoryIndex)
        view.setInfinite(false)
        builder.setCancelable(true)
        builder.setView(dialogView)
        builder.setTitle(getString(R.string.contact_us_topic))
        builder.setPositiveButton(R.string.ok) { _, _ ->
            if (selectedCategoryIndex == -1) {
                selectedCategoryIndex = 0
            }

            // If no categories loaded, index 0 is past the end, so the button text is cleared
            // instead of read from the list.
            if (selectedCategoryIndex < categoriesList.size) {
                (findViewById<View>(R.id.topicEdit) as? Button)?.text = categoriesList[selectedCategoryIndex].name
            } else {
                (findViewById<View>(R.id.topicEdit) as? Button)?.text = ""
            }
        }
        builder.setNegativeButton(R.string.cancel) { _, _ -> selectedCategoryIndex = previousSelectedPosition }
        builder.setOnCancelListener { selectedCategoryIndex = previousSelectedPosition }
        // Fires while the wheel moves, before OK is pressed; this is why Cancel has to restore the
        // saved index.
        view.setOnItemSelectedListener { _, item -> selectedCategoryIndex = item }
        builder.create().show()
    }

    /**
     * Checks run in a fixed order, and only the first failure is shown: name, e-mail present,
     * e-mail shape, topic, comment. The issue field is optional.
     */
    private fun submit() {
        if (TextUtils.isEmpty((findViewById<View>(R.id.nameEdit) as? EditText)?.text)) {
            MessageBox.show(this, R.string.error,
                    R.string.contact_us_please_fill_in_your_name)
        } else if (TextUtils.isEmpty((findViewById<View>(R.id.emailEdit) as? EditText)?.text)) {
            MessageBox.show(this, R.string.error,
                    R.string.contact_us_please_fill_in_your_e_mail)
        } else {
            val pattern = Pattern.compile(".+\\@.+\\..+")
            val matcher = pattern.matcher((findViewById<View>(R.id.emailEdit) as? EditText)?.text)
            if (!matcher.find()) {
                MessageBox.show(this, R.string.error, R.string.contact_us_invalid_e_mail)
            } else if (selectedCategoryIndex == -1) {
                MessageBox.show(this, R.string.error, R.string.contact_us_please_select_a_topic)
            } else if (TextUtils.isEmpty((findViewById<View>(R.id.commentEdit) as? EditText)?.text)) {
                MessageBox.show(this, R.string.error,
                        R.string.contact_us_please_fill_in_your_comment)
            } else {
                // Values are positional (0 issue, 1 name, 2 e-mail, 3 comment), and
                // launchSubmitTask reads them by these indexes.
                val params = listOf((findViewById<View>(R.id.issueEdit) as? EditText)?.text.toString(),
                        (findViewById<View>(R.id.nameEdit) as? EditText)?.text.toString(),
                        (findViewById<View>(R.id.emailEdit) as? EditText)?.text.toString(),
                        (findViewById<View>(R.id.commentEdit) as? EditText)?.text.toString())
                scope.launch { launchSubmitTask(params) }
            }
        }
    }

    /**
     * Shows a progress dialog and fetches categories, the form key and, with a session, account
     * details off the main thread. Back on the main thread it prefills the form and, on failure,
     * offers an error dialog whose OK closes the screen.
     */
    suspend fun launchInitializationTask() {
        dialog = DialogHelper(this).apply { showProgressDialog() }
        var supportIdentifierFromResponse: String? = null
        var loggedName: String? = null
        val httpRequestSuccess = withContext(Dispatchers.Default) {
            try {
                val nvps = java.util.ArrayList<NameValuePair>()
                nvps.add(BasicNameValuePair("json", "1"))
                // The language parameter is the app's locale string resource, upper-cased.
                nvps.add(BasicNameValuePair("lang", getString(R.string.locale).uppercase(Locale.getDefault())))
                val response = SharedHTTPClient.executeGet("https://www.contact-service.example/cgi-bin/contactus2.plx", nvps)

                // Only a 2xx status is parsed. A null response, another status, or a non-zero
                // "code" throws into the outer catch, which makes the block return false.
                if (response != null && response.statusLine.statusCode >= 200 && response.statusLine.statusCode < 300) {
                    val httpEntity = response.entity
                    val responseString = InputStreamUtils.toString(httpEntity.content)
                    val jsonObject = JSONObject(responseString)
                    if (jsonObject.getInt("code") == 0) {
                        key = jsonObject.getString("key")
                        val categories = jsonObject.getJSONObject("categories")
                        // Each key of the categories object becomes a Category id, and its value
                        // becomes the displayed name.
                        for (identifier in categories.keys()) {
                            val name = categories.getString(identifier)
                            categoriesList.add(Category(identifier, name))
                        }
                        val httpClient = HTTPClient.getInstance()
                        // The account lookup runs only with a session. Its failures are caught
                        // here, so the categories still count as loaded.
                        if (!TextUtils.isEmpty(httpClient.session)) {
                            try {
                                val response = ApiWrapper.requestAction("account", null)
                                for (key in response.keys) {
                                    Log.d(key + " = " + response[key])
                                }
                                supportIdentifierFromResponse = ParseUtils.objToStr(response["email"])
                                // real_name holds a JSON string that is parsed again. First and
                                // last name are joined with one space, e.g. "Ann" and "Lee" give
                                // "Ann Lee".
                                val realName = JSONObject(response["real_name"] as String)
                                loggedName = ParseUtils.objToStr(realName.getString("first_name")) + " " +
                                        ParseUtils.objToStr(realName.getString("last_name"))
                            } catch (e: Exception) {
                                if (Log.LOG_ENABLED) {
                                    Log.w("Cannot load account information")
                                    e.printStackTrace()
                                }
                            }
                        }
                        // Set before the block returns true, so a resume during the remaining
                        // main-thread work does not start another load.
                        initialized = true
                        true
                    } else {
                        throw Exception()
                    }
                } else {
                    throw Exception()
                }
            } catch (e: Exception) {
                if (Log.LOG_ENABLED) {
                    e.printStackTrace()
                }
                false
            }
        }
        dialog?.hideDialog()

        // Runs on the main thread after the dialog closes and replaces anything already typed in
        // these fields.
        if (!TextUtils.isEmpty(supportIdentifierFromResponse)) {
            (findViewById<View>(R.id.emailEdit) as? EditText)?.setText(supportIdentifierFromResponse)
        }
        if (!TextUtils.isEmpty(loggedName)) {
            (findViewById<View>(R.id.nameEdit) as? EditText)?.setText(loggedName)
        }

        // The error dialog appears only when the load failed and the connection check returned
        // false, so a connection notice and this dialog are not shown together.
        if (!httpRequestSuccess && !InternetConnection.getInstant().notifyUserIfNoConnection(this)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.error)
            builder.setMessage(R.string.contact_us_error)
            builder.setPositiveButton(R.string.ok) { dialog, id -> finish() }
            builder.create().show()
        }
    }

    /**
     * Builds a multipart POST from the form values, the session, the game id, the chosen category
     * and the key, with optional log files. Any failure becomes false, and a dialog reports the
     * result; its OK closes the activity.
     */
    suspend fun launchSubmitTask(values: List<String>) {
        this.dialog?.showProgressDialog()
        var errorMessage: String? = null
        val httpRequestSuccess = withContext(Dispatchers.Default) {
            try {
                val httpClient = HTTPClient.getInstance()
                val user = httpClient.user
                val session = httpClient.session
                val issue = values[0]

                val post = HttpPost("https://www.contact-service.example/cgi-bin/contactus2.plx")

                val reqEntity = MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE)
                reqEntity.addPart("json", StringBody("1"))
                // usr and sid are sent together, and only when both the session and the user are
                // non-empty.
                if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(user)) {
                    reqEntity.addPart("usr", StringBody(user))
                    reqEntity.addPart("sid", StringBody(session))
                }
                reqEntity.addPart("gameid", StringBody(Game.getInstance().gameId.toString()))

                if (!TextUtils.isEmpty(issue)) {
                    reqEntity.addPart("issue", StringBody(issue))
                }
                // Name, e-mail, comment and key are encoded as UTF-8. The other string parts use
                // StringBody's default charset.
                reqEntity.addPart("name", StringBody(values[1], Charset.forName("UTF-8")))

                reqEntity.addPart("email", StringBody(values[2], Charset.forName("UTF-8")))
                // Maps the picker's index back to the server-side id received during
                // initialization.
                reqEntity.addPart("category", StringBody(categoriesList[selectedCategoryIndex].id))
                reqEntity.addPart("Your_Comments", StringBody(values[3], Charset.forName("UTF-8")))
                reqEntity.addPart("key", StringBody(key, Charset.forName("UTF-8")))

                // The full combined log is attached only when a current player exists and the
                // config allows sending logs.
                val dataProvider: DataProvider? = connectManager.tcpClient?.dataProvider
                val player = dataProvider?.currentPlayer
                if (player != null && GameConfig.getCurrentConfig().shouldSendLogs()) {
                    val file = AdvancedLogger.getCombinedLog(this@ContactUsActivity)
                    reqEntity.addPart("log", FileBody(file, "game.log", "text/plain", "UTF-8"))
                }
                // Game 9 always attaches a size-limited log
                if (Game.getInstance().gameId == 9) {
                    // This part is added even if a full log was attached above, so the entity can
                    // carry two parts named "log".
                    val file = AdvancedLogger.getCombinedLogWithLimits(this@ContactUsActivity)
                    reqEntity.addPart("log", FileBody(file, "game.log", "text/plain", "UTF-8"))
                }
                post.entity = reqEntity

                val client = SharedHTTPClient.getSharedClient()
                val response = client.execute(post)
                // Same rule as initialization: 2xx and code 0 mean success. A non-zero code keeps
                // the server's message for the dialog.
                if (response != null && response.statusLine.statusCode >= 200 && response.statusLine.statusCode < 300) {
                    val httpEntity = response.entity
                    val responseString = InputStreamUtils.toString(httpEntity.content)
                    val jsonObject: JSONObject = JSONObject(responseString)
                    if (jsonObject.getInt("code") == 0) {
                        true
                    } else {
                        errorMessage = jsonObject.getString("message")
                        throw Exception("Error: $errorMessage")
                    }
                } else {
                    throw Exception("Invalid status code " + response.statusLine.statusCode)
                }
            } catch (e: Exception) {
                // Every failure path ends here and makes the block return false; errorMessage
                // stays set only for a server-reported error.
                Log.e("Cannot submit error report", e)
                e.printStackTrace()
                false
            }
        }

        dialog?.hideDialog()
        if (httpRequestSuccess) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.contact_us_title)
            builder.setMessage(R.string.contact_us_submitted)
            builder.setPositiveButton(R.string.ok) { dialog, id -> finish() }
            builder.create().show()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.error)
            // The server's message is preferred; without one, the generic contact error string is
            // shown.
            val message = if (TextUtils.isEmpty(errorMessage)) {
                getString(R.string.contact_us_error)
            } else {
                errorMessage
            }
            builder.setMessage(message)
            builder.setPositiveButton(R.string.ok) { dialog, id -> finish() }
            builder.create().show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a running task from resuming on the main thread; the dialog
        // is then dismissed.
        scope.cancel()
        dialog?.hideDialog()
    }

    /**
     * id is what the server receives as "category"; name is what the picker and the topic button
     * display.
     */
    private class Category(var id: String, var name: String)
}
