/*
 * Lets the player pick an avatar from 29 stock images or a custom gallery picture, then hands the
 * choice back to the caller or sends it to the server. onCreate reads the starting icon and a
 * first-selection flag from the intent, fills the icons array and wires the tap and button
 * listeners. Taps keep currentIcon and the highlight border in step, and the custom slot uses -1.
 * Submit either returns the bitmap to the caller, uploads the custom picture or posts the stock
 * id, on coroutineScope under the progress dialog held in pd. Success finishes the activity with
 * RESULT_OK.
 */
package com.syvavex.base.manageaccount

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView

import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.httpserver.ApiWrapper
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.extensions.getByteArray
import com.syvavex.base.model.Avatar
import com.syvavex.base.model.Player
import com.zenberel.utils.MessageBox
import com.zenberel.utils.SafeProgressDialog

import java.io.FileNotFoundException
import java.io.InputStream
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangeIconActivity : BaseActivity() {
    private var pd: ProgressDialog? = null
    /**
     * Slot 0 holds the custom picture view; slots 1 to 29 hold the stock avatar views.
     */
    val icons = arrayOfNulls<ImageView?>(30)
    // Request code for picking a picture from the gallery
    private val IMAGE_UPLOAD = 1
    /**
     * A value of -1 or 0 means the custom picture; 1 to 29 is a stock slot index.
     */
    var currentIcon = 0
    var firstSelectIcon = false
    /**
     * Picture shown in slot 0. onActivityResult sets it, and uploadTask clears it after a
     * successful upload.
     */
    var customIconBitmap: Bitmap? = null

    private val job = SupervisorJob()
    /**
     * Main dispatcher, so the UI calls made after each withContext block run on the main thread.
     */
    var coroutineScope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_icon_layout)

        val intent = intent
        // A missing extra gives 0, which every branch below treats as the custom picture.
        currentIcon = intent?.extras?.getInt("avatar_id") ?: 0
        firstSelectIcon = intent?.extras?.getBoolean("first_select_icon") ?: false


        // Runs before initControls, which loads the stock images through Avatar.
        Avatar.initAvatars(this)
        initControls()
        setOnClickListener()
    }

    override fun isAuthorizationRequires(): Boolean {
        return true
    }

    private fun initControls() {
        icons[0] = findViewById(R.id.customIcon)
        icons[1] = findViewById(R.id.imageView1)
        icons[2] = findViewById(R.id.imageView2)
        icons[3] = findViewById(R.id.imageView3)
        icons[4] = findViewById(R.id.imageView4)
        icons[5] = findViewById(R.id.imageView5)
        icons[6] = findViewById(R.id.imageView6)
        icons[7] = findViewById(R.id.imageView7)
        icons[8] = findViewById(R.id.imageView8)
        icons[9] = findViewById(R.id.imageView9)
        icons[10] = findViewById(R.id.imageView10)
        icons[11] = findViewById(R.id.imageView11)
        icons[12] = findViewById(R.id.imageView12)
        icons[13] = findViewById(R.id.imageView13)
        icons[14] = findViewById(R.id.imageView14)
        icons[15] = findViewById(R.id.imageView15)
        icons[16] = findViewById(R.id.imageView16)
        icons[17] = findViewById(R.id.imageView17)
        icons[18] = findViewById(R.id.imageView18)
        icons[19] = findViewById(R.id.imageView19)
        icons[20] = findViewById(R.id.imageView20)
        icons[21] = findViewById(R.id.imageView21)
        icons[22] = findViewById(R.id.imageView22)
        icons[23] = findViewById(R.id.imageView23)
        icons[24] = findViewById(R.id.imageView24)
        icons[25] = findViewById(R.id.imageView25)
        icons[26] = findViewById(R.id.imageView26)
        icons[27] = findViewById(R.id.imageView27)
        icons[28] = findViewById(R.id.imageView28)
        icons[29] = findViewById(R.id.imageView29)

        // Fetches the existing custom picture only when none is held yet, and borders slot 0 as
        // the current choice.
        if (currentIcon == -1 || currentIcon == 0) {
            if (customIconBitmap == null) customIconBitmap = Avatar.downloadImage()
            findViewById<ImageView>(R.id.customIcon)?.setImageBitmap(customIconBitmap)
            findViewById<ImageView>(R.id.customIcon)?.setBackgroundDrawable(resources.getDrawable(R.drawable.border))
        }

        // Slot 0 gets no stock image because its picture comes from customIconBitmap. The border
        // goes on the slot equal to currentIcon, so a value of -1 borders nothing here.
        for (i in 0 until avatarCount) {
            if (i > 0)
                Avatar.setAvatar(Player.AvatarSize.MEDIUM, icons[i], i)
            if (i == currentIcon)
                icons[i]?.setBackgroundDrawable(resources.getDrawable(R.drawable.border))

            // A tap clears the borders of slots 1 to 29 and records the tapped slot, so imageView7
            // gives 7, while the custom view gives -1.
            icons[i]?.setOnClickListener { v ->
                for (j in 1 until avatarCount) {
                    icons[j]?.setBackgroundDrawable(null)
                    if (v == icons[j]) {
                        currentIcon = j
                    }
                    if (v == findViewById<ImageView>(R.id.customIcon)) {
                        currentIcon = -1
                    }

                }
                // Cleared separately because the loop above starts at slot 1.
                findViewById<ImageView>(R.id.customIcon)?.setBackgroundDrawable(null)
                v.setBackgroundDrawable(resources.getDrawable(R.drawable.border))
            }
        }

    }

    /**
     * Sends the chosen stock avatar to the server and returns to the caller on success.
     */
    suspend fun async() {
        dismissDialog()
        pd = SafeProgressDialog.show(
            this@ChangeIconActivity,
            resources.getString(R.string.loading),
            resources.getString(R.string.wait)
        )
        val response = withContext(Dispatchers.Default) {
                val post =
                    HashMap<String, String>().apply { put("id", (currentIcon + 1).toString()) }
                // A failed request becomes null, which shows the try-again message below.
                try {
                    ApiWrapper.requestAction("change_face", post)
                } catch (e: Exception) {
                    null
                }
            }

        dismissDialog()
        if ((response) != null) {
            // Code "0" means success; any other code shows the server's descr text.
            if (response["code"] == "0") {
                startManageAccountActivity()
            } else {
                MessageBox.show(this@ChangeIconActivity, R.string.error, response["descr"])
            }
        } else {
            MessageBox.show(this@ChangeIconActivity, R.string.error, R.string.try_again)
        }
    }


    /**
     * pd is not reset to null, so later calls dismiss the same dialog again.
     */
    private fun dismissDialog() {
        if (pd != null)
            pd!!.dismiss()
    }

    /**
     * Uploads customIconBitmap as the new face under a progress dialog.
     */
    suspend fun uploadTask() {
        dismissDialog()
        pd = ProgressDialog.show(
            this@ChangeIconActivity,
            resources.getString(R.string.loading),
            resources.getString(R.string.wait)
        )
        val response = withContext(Dispatchers.Default) {
                // Any upload failure becomes null, which keeps the screen open and shows an error
                // below.
                try {
                    ApiWrapper.uploadImage("change_face", "avafile", customIconBitmap.getByteArray(1))
                } catch (e: Exception) {
                    null
                }
            }
        if (response == null) {
            dismissDialog()
            MessageBox.show(this@ChangeIconActivity, R.string.error, R.string.try_again)
            return
        }
        // The uploaded picture is dropped so a later pass of initControls would fetch it anew.
        customIconBitmap = null
        dismissDialog()

        startManageAccountActivity()
    }

    /**
     * The intent carries the refresh flag back as the result; it starts no activity.
     */
    private fun startManageAccountActivity() {
        val intent = Intent(this@ChangeIconActivity, ManageAccountActivity::class.java)
        intent.putExtra("EXTRA_ACTIVITY_REFRESH", true)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun setOnClickListener() {
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            // On first selection the choice is handed back to the caller instead of being sent to the server
            if (firstSelectIcon) {
                val bitm: Bitmap?
                if (currentIcon == -1 || currentIcon == 0) {
                    setResultForNewLoginNameActivity(customIconBitmap, currentIcon)
                } else {
                    // Takes the stock image straight from its view; the cast needs the drawable to
                    // be a BitmapDrawable.
                    bitm = (icons[currentIcon]?.drawable as BitmapDrawable).bitmap
                    customIconBitmap = bitm
                    setResultForNewLoginNameActivity(customIconBitmap, currentIcon)
                }
            } else if (currentIcon == -1 || currentIcon == 0) {
                coroutineScope.launch { uploadTask() }
            } else {
                coroutineScope.launch { async() }
            }
        }

        findViewById<Button>(R.id.choosePictureButton).setOnClickListener {
            // Choosing a gallery photo needs a confirmed email. Otherwise a dialog offers to open
            // ConfirmSignupActivity, and its negative button just closes the dialog.
            if (!HTTPClient.getInstance().isEmailConfirmed) {
                val alertBuilder = AlertDialog.Builder(this@ChangeIconActivity)
                alertBuilder.setTitle(R.string.change_icon_needs_reg_title)
                alertBuilder.setMessage(R.string.change_icon_needs_reg_message)
                alertBuilder.setPositiveButton(R.string.change_icon_needs_reg_positive) { _, _ ->
                        val intent =
                            Intent(this@ChangeIconActivity, ConfirmSignupActivity::class.java)
                        startActivity(intent)
                }
                alertBuilder.setNegativeButton(R.string.change_icon_needs_reg_negative, null)
                val alert = alertBuilder.create()
                alert.show()
            } else {
                val photoPickerIntent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                // The picked image comes back in onActivityResult under IMAGE_UPLOAD.
                startActivityForResult(photoPickerIntent, IMAGE_UPLOAD)
            }
        }
    }

    /**
     * Packs the bitmap bytes and the icon index into the result. If packing throws, the error is
     * printed and no result is set, but the activity still finishes.
     */
    fun setResultForNewLoginNameActivity(bitmap: Bitmap?, currenIcon: Int) {
        try {
            val intent = Intent(this@ChangeIconActivity, ChangeLoginActivity::class.java)
            val myByte = bitmap.getByteArray(0)
            intent.putExtra("avatar", myByte)
            intent.putExtra("currentIcon", currenIcon)
            setResult(RESULT_OK, intent)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        finish()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        imageReturnedIntent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // resultCode is not checked, so any return with data under IMAGE_UPLOAD is handled.
        if (requestCode == IMAGE_UPLOAD && imageReturnedIntent != null) {
            var bitmap: Bitmap?
            val selectedImage = Uri.parse(imageReturnedIntent.dataString)
            val contentResolver = contentResolver
            var selectPic: InputStream?
            try {
                selectPic = contentResolver.openInputStream(selectedImage)
                val options = BitmapFactory.Options()
                // Decodes at one eighth of each side, so a 4000x3000 photo becomes 500x375 before
                // scaling down to 31x31.
                options.inSampleSize = 8

                bitmap = BitmapFactory.decodeStream(selectPic, null, options)
                customIconBitmap = bitmap
                // A failed decode leaves customIconBitmap null and reaches the message box through
                // the catch below.
                if (bitmap == null) {
                    throw FileNotFoundException("File not found or has wrong extension!")
                }
                // Scaling without filtering to a square of iconWidth pixels; the aspect ratio is
                // not kept.
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    iconWidth,
                    iconWidth,
                    false
                )

                customIconBitmap = bitmap
                findViewById<ImageView>(R.id.customIcon)?.setImageBitmap(bitmap)
                findViewById<ImageView>(R.id.customIcon)?.setBackgroundDrawable(resources.getDrawable(R.drawable.border))
                // Clears the stock borders so only the custom slot is highlighted.
                for (j in 1 until avatarCount) {
                    icons[j]?.setBackgroundDrawable(null)
                }
                currentIcon = -1
            } catch (e: FileNotFoundException) {
                MessageBox.show(this@ChangeIconActivity, R.string.error, e.message)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any open progress dialog along with the screen.
        dismissDialog()
    }

    companion object {

        /**
         * Side in pixels of the square custom picture.
         */
        private const val iconWidth = 31
        /**
         * Matches the 30 slots of icons; slot 0 is the custom picture.
         */
        private const val avatarCount = 30
    }
}
