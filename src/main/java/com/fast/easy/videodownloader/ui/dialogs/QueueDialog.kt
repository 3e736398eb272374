/*
 * Bottom-aligned dialog that lists queued downloads, lets the user pick one and starts downloading
 * it. Tapping a row stores its index in selectedPos, which startDownloading later reads against
 * the queue LiveData's current value. startDownloading rejects items already in progress or
 * completed, claims a free service number, records a progress row and hands off to the download
 * starter with moveToProgress.
 */
package com.fast.easy.videodownloader.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.lifecycle.LifecycleOwner
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.data.database.ProgressDownloads
import com.fast.easy.videodownloader.databinding.VideoQueueDialogBinding
import com.fast.easy.videodownloader.main.App
import com.fast.easy.videodownloader.ui.adaptors.DownloadQueueAdaptor
import com.fast.easy.videodownloader.utils.initLoadingDialog
import com.fast.easy.videodownloader.utils.loadImage
import com.fast.easy.videodownloader.utils.showToast

class QueueDialog(  var mcontext:Context, private val databaseViewModel: DatabaseViewModel, private val owner:LifecycleOwner,private val moveToProgress:()->Unit ): Dialog(mcontext, R.style.QueueDialog) {

   private lateinit var binding : VideoQueueDialogBinding
    private lateinit var queueAdaptor : DownloadQueueAdaptor
    /**
     * Starts at 0 so the first item is preselected; it is checked against the list size before
     * use.
     */
    private var selectedPos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first: binding is lateinit and the next steps read it.
        initDialog()
        mcontext.initLoadingDialog()
        initQueueList()
        setOnClickListeners()
    }
    private fun setOnClickListeners() {
        try {
            binding.btnDownload.setOnClickListener {
                // Each tap flips App.isDownloadClick between 0 and 1; both branches start the
                // download.
                if (App.isDownloadClick ==  0)
                {
                    App.isDownloadClick =1
                    startDownloading()
                }else{
                    App.isDownloadClick =0
                    startDownloading()
                }
            }

            binding.ivCross.setOnClickListener{
                dismiss()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }


    fun startDownloading(){
        // If the LiveData holds no value yet, or selectedPos is past the end, nothing happens and
        // the dialog stays open.
        databaseViewModel.getAllDownloadQueue().value?.let {
            if (it.isNotEmpty() && selectedPos < it.size) {
                val item = it[selectedPos]
            if(databaseViewModel.isItemAlreadyInProgress(item)){

                    showToast(mcontext , R.string.item_already_downloading)
                }
                else if(databaseViewModel.isItemAlreadyInCompleted(item)){
                    showToast(mcontext,R.string.item_already_downloaded)

                }
                else { val freeService = databaseViewModel.getFreeService()
                    // A result of 0 means no free service; any other value goes into the progress
                    // row and to the download starter.
                    if(freeService!=0) {
                        showToast(mcontext, "Download Started \u2026")

                        val progressItem = ProgressDownloads(
                            0,
                            freeService,
                            item.downloadUrl,
                            item.pageUrl,
                            item.name,
                            item.contentType,
                            item.size,
                            0L,
                            item.website,
                            item.quality,
                            "",
                            item.thumbnailUrl,
                            item.duration,
                            "statusProgress"
                        )
                        databaseViewModel.addItemInProgress(progressItem)
                        com.fast.easy.videodownloader.download.startDownloading(mcontext, item, freeService, moveToProgress)
                    }else{
                        showToast(mcontext,R.string.maximum_downloads_reached)
                    }
                }

            // Dismisses after every outcome for a valid item, including the duplicate and
            // no-free-service toasts.
            this.dismiss()
            }
        }
    }

    private fun initQueueList() {
        queueAdaptor = DownloadQueueAdaptor(context,selectedPos){_: DownloadQueue, pos: Int->
            selectedPos = pos
            queueAdaptor.updateSelected(selectedPos)
        }
        binding.rvLinks.adapter = queueAdaptor
        // The header always shows item 0. For example, with three items it shows the first even if
        // the third is selected. An empty list changes nothing.
        databaseViewModel.getAllDownloadQueue().observe(owner){ downloadQueue->
            if(downloadQueue.isNotEmpty()){
                val first = downloadQueue[0]
                binding.tvTitle.text = first.name
                context.loadImage(first.thumbnailUrl,binding.ivThumbnail,R.drawable.default_placeholder)
                queueAdaptor.updateList(downloadQueue)
            }

        }
        // Called after the observer is attached, so values posted to the queue LiveData reach it.
        databaseViewModel.getDownloadQueue()

    }

    private fun initDialog() {
        // Must precede setContentView, as Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding= VideoQueueDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Full width, content height, pinned to the bottom, with a transparent decor so only the
        // layout's background shows.
        window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            attributes.gravity = Gravity.BOTTOM
            decorView.setBackgroundColor(0)
        }
    }


}
