/*
 * Runs the launch screen. It asks the view model for remote config and shows the layout. After a
 * delay it swaps the progress bar for a start button, which opens the main screen with a "source"
 * extra of "splash". onCreate fixes the order: first the config request and the observer, then the
 * layout, then the timer and click listener, and ad loading last. When offline, no config is
 * observed, the native ad area is hidden at once and the button appears sooner.
 */
package com.fast.easy.videodownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.databinding.ActivitySplashBinding
import com.fast.easy.videodownloader.utils.REMOTE
import com.fast.easy.videodownloader.utils.isOnline
import com.fast.easy.videodownloader.viewmodels.SplashViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity  :
    Base() {

    val splashViewModel: SplashViewModel by viewModel()

    /**
     * Inflated on first access, so registerObserver can touch views before doInit calls
     * setContentView; both then work on the same view tree.
     */
    val binding : ActivitySplashBinding by lazy {
        ActivitySplashBinding.inflate(layoutInflater)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        splashViewModel.getSplashRemoteConfig(this)

        loadPreLoadInterstatial()
        registerObserver()

        doInit()
        applySplashTimer()


        initListener()
        AdUtils.loadAllAd(this)

    }



    fun loadPreLoadInterstatial(){}


    fun registerObserver(){
        if(isOnline(this)){
            splashViewModel.splashNativeConfig.observe(this){ splashNativeConfig ->

                if(splashNativeConfig.splashInterstatial.value == 1){

                }
                Log.e(REMOTE, "registerObserver: splashNative value -> ${splashNativeConfig.splashNative.value}")
                // Only a value of exactly 1 keeps the native area; any other value hides it.
                if(splashNativeConfig.splashNative.value == 1){
                    //apply Native
                    loadAds()
                }else{
                    binding.layoutNative.visibility = View.GONE
                }
            }
        }else{
            binding.layoutNative.visibility = View.GONE
        }

    }



    private fun loadAds() {

    }


    private fun initListener() {
        binding.splashStartButton.setOnClickListener {
            StartActivityAction(
                this,MainActivity::class.java
            ).invoke()
        }
    }


    //Show the start button after a delay
    private fun applySplashTimer() {


        // Online waits 10,000 ms and offline 2,000 ms; the runnable runs on the main looper, so it
        // can change views directly.
        if(isOnline(this)){
            Handler(Looper.getMainLooper()).postDelayed({

                binding.progressBar.visibility = View.GONE
                binding.splashStartButton.visibility = View.VISIBLE

            },10_000)
        }else{
            Handler(Looper.getMainLooper()).postDelayed({

                //active start button
                binding.progressBar.visibility = View.GONE
                binding.splashStartButton.visibility = View.VISIBLE

            },2000)
        }
    }

    private fun doInit() {
        setContentView(binding.root)
    }


    /**
     * Wrapped as a no-argument function so the click listener only has to invoke it; the extra
     * marks the launch as coming from this screen.
     */
    private class StartActivityAction(
        private val activity: SplashActivity,
        private val toStart: Class<out Base>
    ) : () -> Unit {
        override fun invoke() {
            val intent = Intent(activity, toStart)
            intent.putExtra("source", "splash")
            activity.startActivity(intent)

        }
    }



}
