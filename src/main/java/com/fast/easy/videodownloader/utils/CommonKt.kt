/*
 * Top-level helpers shared across the app: clipboard reading, a connectivity check, Volley GET and
 * POST requests, download percentage and duration text, dialogs, intents, toasts and Timber
 * logging, plus constants and global state. The JvmName annotation makes Java callers see all of
 * these as static members of CommonKt. Both Volley helpers log through showVolleyMessage, which
 * passes to showLogMessage and then Timber, and only the GET helper checks isOnline before
 * queueing. The one shared loading dialog lives in loadingDialog: initLoadingDialog must run
 * first, or showLoadingDialog and hideLoadingDialog do nothing.
 */
@file:JvmName("CommonKt")

package com.fast.easy.videodownloader.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.text.format.DateUtils
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.ClipboardManager
import android.content.ClipDescription
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.videoplayer.ItemModel
import com.fast.easy.videodownloader.main.App
import com.google.android.exoplayer2.MediaItem

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import timber.log.Timber

@Suppress("DEPRECATION")
fun Context.getFromClipboard(clipboard: ClipboardManager? = null): String? {
    try {
        val cm = clipboard ?: getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        if (cm == null) return null
        if (!cm.hasPrimaryClip()) return null
        val description = cm.primaryClipDescription
        if (description != null &&
            (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                    description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
        ) {
            val item = cm.primaryClip?.getItemAt(0)
            return item?.text?.toString()
        }
        return null
    } catch (e: Exception) {
        return ""
    }
}

/**
 * Returns null when external storage is unavailable.
 */
fun prepareTargetDirectory(): File? {
    return App.instance.getExternalFilesDir(null)
}

/**
 * Starts on the main thread, runs work on the Default pool, waits for it, and then calls callback
 * on the main thread with the result. The work runs in its own scope, so cancelling the returned
 * Job stops the wait and the callback but does not cancel the work. If work throws, await rethrows
 * it inside the main coroutine and callback is not called.
 */
fun <T> defaultThenMain(
    work: suspend (() -> T?),
    callback: ((T?) -> Unit)
): Job {
    return CoroutineScope(Dispatchers.Main).launch {
        val data = CoroutineScope(Dispatchers.Default).async {
            return@async work()
        }.await()

        callback(data)
    }
}


fun showVolleyMessage(message: String) {
    showLogMessage(volleyApiTag, message)
}

/**
 * Every call uses the app's one RequestQueue. Any exception while building the request is only
 * printed, and onResponse is then never called.
 */
fun simpleVolleyGet(context: Context, url: String, onResponse: (Boolean, result: String?) -> Unit) {
    try {
        showVolleyMessage("Url $url")
        if (isOnline(context)) {
            val queue = App.instance.requestQueue
            val stringRequest = StringRequest(
                Request.Method.GET, url,
                { result ->
                    val log = "success $result"
                    showVolleyMessage(log)
                    onResponse(true, result)
                },
                { error ->
                    val log = "fail $error"
                    showVolleyMessage(log)
                    onResponse(false, error.toString())
                }
            )
            queue.add(stringRequest)
        } else {
            // When offline, onResponse is called at once, before this function returns, with false
            // and the localized no-internet text.
            val message = context.getString(R.string.no_internet)
            showVolleyMessage(message)
            onResponse(false, message)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Unlike simpleVolleyGet, this queues the request without checking connectivity, so an offline
 * failure comes back through Volley's error listener. Success gives (true, body) and failure gives
 * (false, error text).
 */
fun simpleVolleyPost(
    context: Context,
    url: String,
    requestBody: String,
    onResponse: (Boolean, result: String?) -> Unit
) {
    try {
        showVolleyMessage("Url $url")
        val queue = App.instance.requestQueue
        val stringRequest: StringRequest = object :
            StringRequest(Method.POST, url,
                { response ->
                    val log = "success $response"
                    showVolleyMessage(log)
                    onResponse(true, response)
                },
                Response.ErrorListener { error ->
                    val log = "fail $error"
                    showVolleyMessage(log)
                    onResponse(false, error.toString())
                }
            ) {
            // The body is the raw string encoded in the platform default charset. No content type
            // is set here.
            override fun getBody(): ByteArray {
                return requestBody.toByteArray(Charset.defaultCharset())
            }
        }

        queue.add(stringRequest)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


fun Context.loadImage(thumbnail: String, imageView: ImageView, placeHolder: Int? = null) {
    // Glide's into() returns a non-null target, so builder is null only when placeHolder is null.
    // That null is what sends the load to the branch below, which has no placeholder. Both paths
    // center-crop the image.
    val builder = placeHolder?.let {
        Glide.with(this).load(thumbnail)
            .placeholder(placeHolder)
            .apply(RequestOptions().transform(CenterCrop()))
            .into(imageView)
    }

    if (builder == null) {
        Glide.with(this).load(thumbnail).apply(RequestOptions().transform(CenterCrop()))
            .into(imageView)
    }

}

/**
 * A zero total gives infinity, which is capped to 99.00, or NaN when nothing is downloaded yet,
 * which shows as 0.00. The result is formatted in the default locale, so the decimal separator
 * can vary.
 */
fun getFormattedPercentage(sizeDownloaded: Long, totalSize: Long): String {
    // Example: 50 of 200 gives 25.0, shown as "25.00". 9,999 of 10,000 gives 99.99, which is not
    // above the cap and stays "99.99". 10,000 of 10,000 gives 100.0, which becomes "99.00", so a
    // finished download never shows 100.
    var progress: Double = (sizeDownloaded * 100.00) / totalSize.toDouble()
    if (progress > 99.99) {
        progress = 99.00
    }
    if (progress.isNaN()) progress = 0.0
    return "%.2f".format(progress)
}


fun Activity.hideKeyboard(token: IBinder) {
    val imm: InputMethodManager =
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    try {
        // Any failure while hiding the keyboard is ignored.
        imm.hideSoftInputFromWindow(token, 0)
    } catch (e: Exception) {

    }
}

fun EditText.focusOnField(context: Context) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    try {
        // The soft keyboard is toggled before focus is requested. A failure in either step is
        // ignored.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        requestFocus()
    } catch (e: Exception) {

    }

}


fun formatDuration(seconds: Long): String {
    // Values under a minute come back as a bare number, for example 45 gives "45", and negative
    // values also return unchanged. Longer values use the elapsed-time format, for example 75
    // gives "01:15" and 3700 gives "1:01:40".
    if (seconds < 60) {
        return seconds.toString()
    }

    return DateUtils.formatElapsedTime(seconds)
}

/**
 * The MIME type is a generic video wildcard, so the player decides the container from the content
 * at filePath.
 */
fun getExoItem(item: ItemModel): MediaItem {
    return MediaItem.Builder()
        .setUri(getUriPath(item.filePath))
        .setMimeType("video/*")
        .build()
}

fun getUriPath(existingUri: String): Uri {
    return Uri.parse(existingUri)
}


fun Context.startNewActivity(activityName: Class<*>) {
    Intent(this, activityName).also { intent ->
        startActivity(intent)
    }
}


/**
 * The chooser is limited to one mail app package, and its subject is the app name followed by "
 * Feedback".
 */
fun Activity.goToFeedback() {
    val intent = Intent(Intent.ACTION_SEND)
    intent.putExtra(
        Intent.EXTRA_EMAIL,
        arrayOf("feedback@mail.example") // Email to send data
    )
    intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " Feedback")
    intent.putExtra(Intent.EXTRA_TEXT, "Write your feedback here...")
    intent.type = "text/html"
    intent.setPackage("com.google.android.gm")
    startActivity(Intent.createChooser(intent, "Send mail"))
}

fun Activity.launchMarket() {
    // This opens the store listing for this app's own package. If no activity can handle the store
    // link, a toast is shown instead of a crash.
    val uri: Uri = Uri.parse("market://details?id=$packageName")
    val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
    try {
        startActivity(myAppLinkToMarket)
    } catch (e: ActivityNotFoundException) {
        showToast(this, R.string.no_activity_found)
    }
}


fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

fun showToast(context: Context, messageResId: Int) {
    Toast.makeText(context, context.resources.getString(messageResId), Toast.LENGTH_LONG).show()
}

/**
 * Asks the media scanner to rescan this single path so the media store catches up with the file's
 * current state. No MIME type or completion callback is passed.
 */
fun Context.removeMedia(path: File) {
    MediaScannerConnection.scanFile(this, arrayOf(path.toString()), null, null)
}

/**
 * Same ratio and cap as getFormattedPercentage, but truncated to an Int. 99.99 gives 99. A zero
 * total with nothing downloaded gives NaN, and Kotlin converts NaN to 0.
 */
fun getIntPercent(sizeDownloaded: Long, totalSize: Long): Int {
    var progress: Double = (sizeDownloaded * 100.00) / totalSize.toDouble()
    if (progress > 99.99) {
        progress = 99.00
    }
    return progress.toInt()
}

@Suppress("DEPRECATION")
fun isOnline(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From API 23 on, only a Wi-Fi or cellular transport counts as online, so a network with only
    // Ethernet or VPN transport returns false. Older releases accept any connected active network.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> false
        }
    } else {
        // Prior to Android API 23
        val networkInfo = connectivityManager.activeNetworkInfo ?: return false
        return networkInfo.isConnected
    }
}

fun showLogMessage(tag: String, message: String) {
    Timber.tag(tag).d(message)
}

/**
 * Timber's d() returns Unit, so the elvis branch runs only when flowControl is null. For example,
 * 2 logs under the tag "myFlow2", and null logs under plain "myFlow".
 */
fun showCommonLog(message: String, flowControl: Int? = null) {
    flowControl?.let {
        Timber.tag("myFlow$flowControl").d(message)
    } ?: Timber.tag("myFlow").d(message)
}

fun isURL(text: String): Boolean {
    var newUrl = text
    // Any text not starting with "http" gets an https prefix, so a bare host name can pass. Text
    // like "httpx" keeps its form because it already starts with "http".
    if (!text.startsWith("http")) {
        newUrl = "https://$text"
    }
    return try {
        // The URL and URI conversions only validate the text. A malformed URL or bad URI syntax
        // returns false, and otherwise the Android WEB_URL pattern gives the final answer.
        URL(newUrl).toURI()
        Patterns.WEB_URL.matcher(newUrl).matches()
    } catch (e: MalformedURLException) {
        e.printStackTrace()
        false
    } catch (e: URISyntaxException) {
        e.printStackTrace()
        false
    }
}


@SuppressLint("InflateParams")
fun Activity.showFetchLinkDialog(url: String, goCallBack: (url: String) -> Unit) {
    val dialogBuilder = AlertDialog.Builder(this)
    val inflater = layoutInflater
    val dialogView = inflater.inflate(R.layout.fetchlink_dialog, null)
    dialogBuilder.setView(dialogView)
    val alertDialog = dialogBuilder.create()
    alertDialog.setCanceledOnTouchOutside(false)
    // A finishing activity gets no dialog shown. The views below are still wired up, but their
    // clicks do nothing because the same check runs again.
    if (!isFinishing) {
        // A transparent background inset by 20 px on each side lets the layout's own shape show
        // with a margin.
        alertDialog.window!!.setBackgroundDrawable(
            InsetDrawable(
                ColorDrawable(Color.TRANSPARENT),
                20
            )
        )
        alertDialog.show()
    }

    dialogView.findViewById<TextView>(R.id.videoUrl).text = url
    dialogView.findViewById<TextView>(R.id.btndiscard).setOnClickListener {
        if (!isFinishing) {
            alertDialog.dismiss()
        }
    }
    dialogView.findViewById<TextView>(R.id.btnDownload).setOnClickListener {
        if (!isFinishing) {
            // The callback runs before the dismiss, while the dialog is still on screen.
            goCallBack(url)
            alertDialog.dismiss()
        }
    }
}


@SuppressLint("InflateParams")
fun Activity.showSocialMediaLoginDialog(callback: (Boolean) -> Unit) {

    val dialogBuilder = AlertDialog.Builder(this)
    val inflater = layoutInflater
    val dialogView = inflater.inflate(R.layout.social_media_login_dialog, null)
    dialogBuilder.setView(dialogView)

    val alertDialog: AlertDialog = dialogBuilder.create()
    alertDialog.setCanceledOnTouchOutside(false)
    if (!isFinishing) {
        alertDialog.window!!.setBackgroundDrawable(
            InsetDrawable(
                ColorDrawable(Color.TRANSPARENT),
                30
            )
        )

        alertDialog.show()
    }

    // callback always gets true and runs even when the activity is finishing. Only the dismiss is
    // skipped in that case.
    dialogView.findViewById<TextView>(R.id.tv_btnlogin).setOnClickListener {
        if (!isFinishing) {
            alertDialog.dismiss()
        }
        callback(true)

    }

}

/**
 * There is a single shared dialog. Each call replaces it and binds it to this Context, and show
 * and hide act on the latest one. It is dropped when its activity is destroyed, so it keeps no
 * destroyed activity alive.
 */
fun Context.initLoadingDialog() {
    loadingDialog = Dialog(this)
    loadingDialog?.setContentView(R.layout.ad_is_loading_dailog)
    loadingDialog?.setCancelable(false)
    loadingDialog?.setCanceledOnTouchOutside(false)
    loadingDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    // This instance is captured so the observer clears loadingDialog only if it still holds this
    // same dialog. If another activity has called initLoadingDialog since, destroying this
    // activity leaves the newer dialog alone. A Context that is not a LifecycleOwner gets no
    // observer, so its dialog is never cleared this way.
    val dialog = loadingDialog
    (this as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY && loadingDialog === dialog) loadingDialog = null
    })
}

/**
 * Does nothing until initLoadingDialog has run, or after the owning activity is destroyed.
 */
fun showLoadingDialog() {
    loadingDialog?.show()
}

fun hideLoadingDialog() {
    loadingDialog?.dismiss()
}

const val progressTitle = "Progress"
const val playerTitle = "Player"
const val homeTitle = "Home"
const val trendingTitle = "Trending"
const val downloadsTitle = "Downloads"
const val downloadFlowTag = "downloadFlow"
const val whatsappCopyTag = "whatsappCopyTag"
const val detectFromCopyTag = "detectFlow2"
const val detectFromWebTag = "detectFlow1"
const val typeMp4 = "mp4"
const val mainPreferences = "mainPreferences"
const val notificationChannelId = "downloadId"
const val downloadWithWifiKey = "downloadWithWifi"
const val currentDownloadItem = "currentDownloadItem"
const val homepageKey = "homepage"
const val alreadyRatedKey = "alreadyRated"
const val socialMediaDialog = "socialMediaDialog"
const val listLayoutKey = "listLayoutKey"
const val adHomeOptionsKey = "adHomeOptionsKey"
const val fromActivityKey = "fromActivity"
const val alreadySeenKey = "alreadySeenKey"
const val keyDatabase = "MainFileDatabase"
/**
 * The notification ID is a fixed number, so posting under it again replaces the earlier
 * notification.
 */
const val notificationId = 333
const val TAG = "VIDEODOWNLOADER"
const val REMOTE = "REMOTE"
const val volleyApiTag = "volley1"


/**
 * Mutable global flag with no synchronization. Readers and writers share this single value.
 */
var isInterstitialAdOnScreen = false
/**
 * JvmField makes Java callers read this as a static field instead of through a getter.
 */
@JvmField
val defaultPlaceholder = R.drawable.default_placeholder
@JvmField
val defaultPlaceholderGrid = R.drawable.default_placeholder2

/**
 * Written by initLoadingDialog and its destroy observer, and read by showLoadingDialog and
 * hideLoadingDialog.
 */
var loadingDialog: Dialog? = null
