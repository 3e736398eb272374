/*
 * Watches the system clipboard while a browsing fragment is shown and turns copied Twitter or
 * Instagram links into rows of a shared download queue. applyWebSettings sets up the web view and
 * registers the clipboard listener, and applyFeatures binds the download icon to the queue. Both
 * read binding, so they can only run after onCreateView. A clip change goes from
 * onPrimaryClipChanged to downloadCopiedContent, which picks a branch from the subclass's
 * selectedSite flags, clears the queue, calls a remote API through the Volley helpers and adds a
 * DownloadQueue row for each usable video. onDestroyView removes the listener so a later view can
 * register again.
 */
package com.fast.easy.videodownloader.browser

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.database.DatabaseRepository
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.data.models.SiteModel
import com.fast.easy.videodownloader.data.tabs.HomeOptionsViewModel
import com.fast.easy.videodownloader.databinding.FragmentBrowseVideoBinding
import com.fast.easy.videodownloader.download.models.InstagramVideoModel
import com.fast.easy.videodownloader.download.models.TwitterModel
import com.fast.easy.videodownloader.ui.dialogs.QueueDialog
import com.fast.easy.videodownloader.utils.defaultThenMain
import com.fast.easy.videodownloader.utils.detectFromCopyTag
import com.fast.easy.videodownloader.utils.getFromClipboard
import com.fast.easy.videodownloader.utils.showLogMessage
import com.fast.easy.videodownloader.utils.showToast
import com.fast.easy.videodownloader.utils.simpleVolleyGet
import com.fast.easy.videodownloader.utils.simpleVolleyPost
import com.fast.easy.videodownloader.utils.typeMp4
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.net.HttpURLConnection
import java.net.URL

abstract class DownloaderBrowser : Fragment(), ClipboardManager.OnPrimaryClipChangedListener {

    /**
     * Each subclass supplies this. Its isTwitterSite, isInstagramSite and title decide which
     * copied links are handled and whether the user agent is replaced.
     */
    abstract val selectedSite: SiteModel
    /**
     * Set in onCreateView. Every method here that touches the view reads it, so none of them may
     * run before that.
     */
    lateinit var binding: FragmentBrowseVideoBinding

    val databaseViewModel by sharedViewModel<DatabaseViewModel>()
    val databaseRepository by inject<DatabaseRepository>()

    internal val homeOptionsViewModel by sharedViewModel<HomeOptionsViewModel>()

    /**
     * Created on the main looper in onCreateView and used only to re-enable the download button
     * after its delay.
     */
    private var handler: Handler? = null
    /**
     * Assigned in initReceiver, and onPrimaryClipChanged reads the clip through it, so the
     * listener and the manager are set up together.
     */
    private var manager: ClipboardManager? = null

    /**
     * Stops this fragment from being added as a listener twice when applyWebSettings runs more
     * than once for the same view.
     */
    private var bHasClipChangedListener = false
    private var copyOperationPerformed = false
    /**
     * Debounce flag for the download button. It stays false for one second after a handled click.
     */
    private var performAction = true


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentBrowseVideoBinding.inflate(layoutInflater, container, false)
        handler = Handler(requireActivity().mainLooper)
        return binding.root
    }


    internal fun showDetectLog(message: String) {
        showLogMessage(detectFromCopyTag, message)
    }

    override fun onPrimaryClipChanged() {

        try {
            // Only every other clip change is handled
            if (copyOperationPerformed) {
                copyOperationPerformed = false
            } else {
                // Set before the copied text is processed, so the next change event is the skipped
                // one even if processing throws.
                copyOperationPerformed = true
                var copiedContent: String?=null
                var context:Context?=null
                // requireContext throws when the fragment is detached. The catch then leaves
                // copiedContent null, so the null branch logs instead.
                try {
                    context=this.context
                    copiedContent = requireContext().getFromClipboard(manager)
                } catch (ignored: Exception) {
                }
                if(copiedContent!=null && context!=null) {
                    downloadCopiedContent(copiedContent, context)
                }else{
                    showDetectLog("Copied Content is null")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The Twitter check runs first, so a link that passes both checks goes to Twitter. Exceptions
     * not caught here, such as an index error from a short link, reach the outer catch in
     * onPrimaryClipChanged.
     */
    private fun downloadCopiedContent(copiedContent: String, context: Context) {
        showDetectLog("Some content copied")
        if(selectedSite.isTwitterSite && copiedContent.contains(twitterUrl)){
            // The queue is emptied before the request, so the results of the previous copy are
            // dropped even if this call fails.
            databaseViewModel.clearDownloadQueue()
            showDetectLog("Copied content contains twitter url , getting Id")
            val id = getTweetId(copiedContent)
            showDetectLog("got Id $id , calling Api")
            simpleVolleyPost(context, twitterBaseUrl,"id=$id") { isSuccess:Boolean, response:String?->
                if(isSuccess){
                    showDetectLog("Twitter Api Call Success $response")
                    try {
                        val obj = JSONObject(response)
                        // Only a "state" of exactly "success" is read. Any other answer queues
                        // nothing and logs nothing.
                        if (obj.has("state") && obj.getString("state") == "success") {
                            val dataArray = obj.getJSONArray("videos")
                            for (i in 0 until dataArray.length()) {
                                val jsonObject = dataArray.getJSONObject(i)
                                val twitterModel = TwitterModel(jsonObject)
                                // Entries of the "videos" array that are not videos are skipped,
                                // and each video entry becomes its own queue row.
                                if (twitterModel.isVideo)
                                    databaseViewModel.addItemInQueue(
                                        DownloadQueue(
                                            0,
                                            twitterModel.downloadUrl,
                                            copiedContent,
                                            twitterModel.title,
                                            typeMp4,
                                            twitterModel.size,
                                            twitterWebsite,
                                            twitterModel.quality,
                                            twitterModel.thumbnailUrl,
                                            twitterModel.durationFormatted
                                        )
                                    )
                            }
                        }
                    }catch(ee:JSONException){
                        showDetectLog("Twitter Api parse fail $ee")
                    }
                }else{
                    showDetectLog("Twitter Api Call Fail $response")
                }
            }
        }else if(selectedSite.isInstagramSite && copiedContent.contains(instagramWebsite)){
            showDetectLog("Copied content contains instagram url , getting Id")
            databaseViewModel.clearDownloadQueue()
            try {
                val arr = copiedContent.split("/").toTypedArray()
                val id = arr[4]
                showDetectLog("Instagram Id found $id")
                simpleVolleyGet(context, instagramBaseUrl + id + instagramPostUrl){ isSuccess:Boolean, response:String? ->
                    if(isSuccess){
                        showDetectLog("Instagram Api success $response")
                        // An answer that is not the post JSON, such as a login page, queues nothing.
                        try {
                            val jsonObject = JSONObject(response).getJSONObject("graphql").getJSONObject("shortcode_media")
                            // Posts that are not videos are ignored, so the queue stays empty
                            // after the clear above.
                            if (jsonObject.getBoolean("is_video")) {
                                val instagramModel= InstagramVideoModel(jsonObject)
                                var size:Long =0
                                // The first block opens a connection to the video URL to read its
                                // length. The second block builds the row from the value the first
                                // one stored in size.
                                defaultThenMain({
                                    try {
                                        val url = URL(instagramModel.downloadUrl)
                                        val connection = url.openConnection()
                                        size = connection.contentLength.toLong()
                                        (connection as? HttpURLConnection)?.disconnect()
                                        showDetectLog("instagram image size $size")
                                    }catch (ee:Exception){
                                        showDetectLog("instagram image size error $ee")
                                    }
                                },{
                                    // URLConnection.contentLength is -1 when the length is
                                    // unknown. Like the 0 left after an exception, that fails this
                                    // check, so nothing is queued.
                                    if(size >0) {
                                        databaseViewModel.addItemInQueue(
                                            DownloadQueue(
                                                0,
                                                instagramModel.downloadUrl,
                                                copiedContent,
                                                instagramModel.title,
                                                typeMp4,
                                                size,
                                                instagramWebsite,
                                                instagramModel.quality,
                                                instagramModel.thumbnailUrl,
                                                instagramModel.duration
                                            )
                                        )
                                    }
                                })
                            }
                        }catch(ee:JSONException){
                            showDetectLog("Instagram Api parse fail $ee")
                        }
                    }else{
                        showDetectLog("Instagram Api fail $response")
                    }
                }
            } catch (ee: java.lang.Exception) {
                showDetectLog("Instagram url error error $ee")
            }
        }else{
            showDetectLog("Copied Content not contains any downloadable url")
        }
    }


    private fun getTweetId(copiedContent:String):String{
        return copiedContent.split("/").toTypedArray()[5].split("\\?".toRegex()).toTypedArray()[0]
    }





    private fun initReceiver() {
        showDetectLog("Receiver initialized")
        // The manager is fetched again on every call, but the flag means the listener is added
        // only once per view.
        manager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (!bHasClipChangedListener) {
            bHasClipChangedListener = true
            manager?.addPrimaryClipChangedListener(this)
        }
    }

    override fun onDestroyView() {
        // Removing the listener and resetting the flag stops clip events from reaching a fragment
        // that has no view. It also lets the next applyWebSettings call register again.
        manager?.removePrimaryClipChangedListener(this)
        bHasClipChangedListener = false
        super.onDestroyView()
    }


    /**
     * Calls initReceiver first, so clipboard detection starts together with page setup. It must
     * run after onCreateView because it reads binding.
     */
    fun applyWebSettings() {
        initReceiver()
        val webSettings: WebSettings = binding.page.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Pages may run JavaScript and open windows, but file URLs may not reach other origins or
        // other files.
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.displayZoomControls = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        binding.page.isVerticalScrollBarEnabled = true
        // The user agent is replaced with a fixed desktop Chrome string only when the site title
        // equals facebookTitle. Other sites keep the web view default.
        if (selectedSite.title == facebookTitle) {
            binding.page.settings.userAgentString =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.121 Safari/537.36"
        }
    }


    /**
     * Uses viewLifecycleOwner, so it must be called while the view exists, and the observer stops
     * when the view is destroyed.
     */
    fun applyFeatures() {
        databaseViewModel.getAllDownloadQueue().observe(viewLifecycleOwner) {
            // The icon follows the live queue: the inactive image when the queue is empty, the
            // active one otherwise.
            if(it.isEmpty()){
                binding.ivDownload.setImageResource(R.drawable.ic_download_in_active)
            }else{
                binding.ivDownload.setImageResource(R.drawable.ic_download_active)
            }
        }

        binding.ivDownload.setOnClickListener {
            // A click within one second of a handled click is ignored. The handler posts the reset
            // on the main looper.
            if (performAction) {
                performAction = false
                handler?.postDelayed({
                    performAction = true
                }, 1000)
                // Reads the queue from the repository at click time, not from the observed
                // LiveData value.
                if (databaseRepository.getDownloadQueue().isEmpty()) {
                    showToast(requireContext(), R.string.no_video_detected)
                } else {
                    activity?.let {
                        // The dialog's callback pauses the web view and selects tab 2 in the
                        // shared HomeOptionsViewModel.
                        QueueDialog(it, databaseViewModel, viewLifecycleOwner) {
                            binding.page.onPause()
                            homeOptionsViewModel.selectTab(2)
                        }.show()
                    }
                }
            }

        }
    }

}
