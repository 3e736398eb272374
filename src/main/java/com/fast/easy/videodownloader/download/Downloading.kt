package com.fast.easy.videodownloader.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import com.fast.easy.videodownloader.data.database.CompletedDownloads
import com.fast.easy.videodownloader.data.database.DatabaseRepository
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.main.App
import com.fast.easy.videodownloader.utils.MySharedPreferences
import com.fast.easy.videodownloader.utils.currentDownloadItem
import com.fast.easy.videodownloader.utils.showToast
import org.koin.core.context.GlobalContext

/**
 * The "Download with Wi-Fi only" setting.
 */
fun Context.downloadWithWifi() = MySharedPreferences(this).getDownloadWithWifi()

/**
 * The ad cell of the completed downloads grid.
 */
fun getDownloadAd() = CompletedDownloads(isNativeAd = true)

/**
 * Starts the download service of slot freeService (1-3) with item as the extra
 * "currentDownloadItem", then runs moveToProgress. With the Wi-Fi only setting on and no Wi-Fi,
 * nothing starts and the item's progress row is paused, to be resumed from the Progress page.
 */
fun startDownloading(
    context: Context, item: DownloadQueue, freeService: Int, moveToProgress: (() -> Unit)? = null
) {
    if (context.downloadWithWifi()) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        ) {
            val repository = GlobalContext.get().get<DatabaseRepository>()
            repository.getProgressItem(item.downloadUrl)?.let { repository.updatePauseStatus(it.id, "statusPause") }
            showToast(context, "Wi-Fi only download: connect to Wi-Fi, then resume it")
            return
        }
    }
    val service = when (freeService) {
        1 -> App.instance.downloadService1
        2 -> App.instance.downloadService2
        else -> App.instance.downloadService3
    } ?: return
    service.putExtra(currentDownloadItem, item)
    ContextCompat.startForegroundService(context, service)
    moveToProgress?.invoke()
}
