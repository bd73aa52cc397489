/*
 * Converts between bitmaps, byte arrays and strings, and downloads a bitmap from a URL string. The
 * PNG and JPEG constants select the format in getByteArray, and the two ISO-8859-1 functions carry
 * raw bytes through a String and back.
 */
package com.syvavex.base.misc.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.zenberel.utils.Log

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.nio.charset.Charset

/**
 * A null receiver writes nothing and yields an empty array. Any code other than JPEG falls back to
 * PNG, which is lossless.
 */
fun Bitmap?.getByteArray(code: Int): ByteArray =
    ByteArrayOutputStream().use { byteArrayOutputStream ->
        when (code) {
            JPEG -> this?.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
            else -> this?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        }
        byteArrayOutputStream.toByteArray()
    }

/**
 * Returns null when the bytes cannot be decoded as an image.
 */
fun ByteArray.getBitmapFromByteArray(): Bitmap? = BitmapFactory.decodeByteArray(this, 0, this.size)

/**
 * Uses ISO-8859-1, which maps each byte to one character, so any bytes round-trip with
 * getToPreservedByteArray.
 */
fun ByteArray.getToPreservedString(): String {
    val charset = Charset.forName("ISO-8859-1")
    return String(this, charset)
}

/**
 * Characters above U+00FF cannot be encoded in ISO-8859-1, so they are replaced rather than
 * preserved.
 */
fun String.getToPreservedByteArray(): ByteArray {
    val charset = Charset.forName("ISO-8859-1")
    return this.toByteArray(charset)
}

/**
 * This is a blocking network read. Any exception is logged and yields null, and the stream is
 * closed in either case.
 */
fun String.getBitmapFromUrl(): Bitmap? {
     var bitmap: Bitmap? = null
    var inputStream: InputStream? = null
    try {
        inputStream = URL(this).openStream()
        bitmap = BitmapFactory.decodeStream(inputStream)
    } catch (e: Exception) {
        Log.e("Error", e.message)
        e.printStackTrace()
    } finally {
        inputStream?.close()
    }
    return bitmap
}

/**
 * These are the values accepted by getByteArray's code parameter.
 */
const val PNG = 0
const val JPEG = 1
