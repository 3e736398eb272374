/*
 * Sets up the app's shared services when the process starts. It starts Koin with one module of
 * singletons and per-injection view models, initializes the DroidNet connectivity library and ads,
 * and builds three explicit intents for the download services. The companion object holds the
 * running instance and three integer flags that any code can reach. onCreate must finish before
 * any Koin lookup or any read of instance.
 */
package com.fast.easy.videodownloader.main

import android.app.Application
import android.content.Context
import android.content.Intent
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.droidnet.DroidNet
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.data.database.DatabaseRepository
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.tabs.HomeOptionsViewModel
import com.fast.easy.videodownloader.data.trending.TrendingRepository
import com.fast.easy.videodownloader.data.trending.TrendingViewModel
import com.fast.easy.videodownloader.data.videoplayer.FilesViewModel
import com.fast.easy.videodownloader.data.whatsapp.WhatsappRepository
import com.fast.easy.videodownloader.data.whatsapp.WhatsappViewModel
import com.fast.easy.videodownloader.download.services.DownloadService1
import com.fast.easy.videodownloader.download.services.DownloadService2
import com.fast.easy.videodownloader.download.services.DownloadService3
import com.fast.easy.videodownloader.remoteConfiguration.RemoteDateClient
import com.fast.easy.videodownloader.viewmodels.MainActivityViewModel
import com.fast.easy.videodownloader.viewmodels.SplashViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.module

class App : Application() {

    /**
     * Each intent targets one download service class. They are built in onCreate, so they stay
     * null before it runs, and only this class can set them.
     */
    var downloadService1: Intent? = null
        private set
    var downloadService2: Intent? = null
        private set
    var downloadService3: Intent? = null
        private set

    /**
     * Created in onCreate with this application; nothing else in this class reads it.
     */
    private var myLifeCycleCallBacks: MyLifeCycleCallBacks? = null

    /** The one request queue of the app, made on first use: its threads serve every request. */
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    companion object{
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App
        /**
         * These are plain mutable integers shared across the whole process; this class only
         * declares them, starting at zero.
         */
        var isAdLoad: Int = 0
        var isTrending = 0
        var isDownloadClick: Int = 0
    }

    /**
     * Each single entry is built once, on first request, and then reused, while each factory entry
     * yields a new object per injection; get() resolves every argument from this module or the
     * Android context.
     */
    private val viewModelModule: Module = module {
        single<FirebaseAnalytics> { FirebaseAnalytics.getInstance(get<Context>()) }
        single<FirebaseRemoteConfig> { RemoteDateClient().init(get<Context>()) }
        // Takes three dependencies resolved by Koin, plus this application object.
        single { DatabaseRepository(get(), get(), get(), this@App) }
        single { TrendingRepository(get()) }
        single { WhatsappRepository() }
        factory { DatabaseViewModel(get()) }
        factory { TrendingViewModel(get()) }
        factory { HomeOptionsViewModel() }
        factory { FilesViewModel() }
        factory { WhatsappViewModel() }
        factory { SplashViewModel(get()) }
        factory { MainActivityViewModel() }
    }
    override fun onCreate() {
        super.onCreate()
        // Koin starts first, so that the rest of onCreate and any later component can resolve
        // these bindings.
        startKoin {
            androidContext(this@App)
            androidLogger(Level.DEBUG)
            modules(listOf(viewModelModule))
        }
        DroidNet.init(this)
        instance = this
        myLifeCycleCallBacks = MyLifeCycleCallBacks(this)
        downloadService1 = Intent(applicationContext, DownloadService1::class.java)
        downloadService2 = Intent(applicationContext, DownloadService2::class.java)
        downloadService3 = Intent(applicationContext, DownloadService3::class.java)
        AdUtils.initAd(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // On low memory, every connectivity listener registered with DroidNet is dropped, so
        // listeners get no further updates unless they register again.
        DroidNet.getInstance().removeAllInternetConnectivityChangeListeners()
    }
}
