/*
 * Shows video files in a grid with one ad entry mixed in, and passes play, share and delete taps
 * to onItemClick with an action string and a position. updateList copies the given list, strips
 * any ad entries, puts the shared playerAd back at index 2 and rebinds everything. getItemViewType
 * returns a layout resource id that onCreateViewHolder inflates directly, and bind branches on
 * isNativeAd to fill either the ad holder or a video cell. Repeated taps are damped by a timestamp
 * shared across all cells and by briefly disabling the share and delete buttons.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.ads.MaxNativeAd
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import com.fast.easy.videodownloader.data.videoplayer.playerAd
import com.fast.easy.videodownloader.databinding.GridAdHolderBinding
import com.fast.easy.videodownloader.databinding.VideoItemGridBinding
import com.fast.easy.videodownloader.utils.loadImage

class FilesAdaptorGrid (
    private val context: Context,
    private val databaseViewModel: DatabaseViewModel,
    private val onItemClick: (PlayerModel, Int, String) -> Unit
) : RecyclerView.Adapter<FilesAdaptorGrid.ViewHolder>() {
    private var itemList = ArrayList<PlayerModel>()
    private var isWhatsapp = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is the layout id from getItemViewType, so the two must stay in step: every
        // value returned there must be an inflatable layout that matches the binding bind uses for
        // that item.
        val view = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(
            item
        )
    }

    override fun getItemCount(): Int = itemList.size
    
    override fun getItemViewType(position: Int): Int {
        return when {
            itemList[position].isNativeAd -> R.layout.grid_ad_holder
            else -> R.layout.video_item_grid
        }
    }

    /**
     * The count passed to didUpdateCompleted includes the inserted ad; if 5 files arrive, 6 is
     * reported.
     */
    fun updateList(context: Context, itemList: ArrayList<PlayerModel>, isWhatsapp: Boolean = false,didUpdateCompleted:(Int)-> Unit) {
        updateList(context, itemList, isWhatsapp)
        didUpdateCompleted(itemCount)
    }

    fun updateList(context: Context, itemList: ArrayList<PlayerModel>, isWhatsapp: Boolean) {
        try{
            this.isWhatsapp = isWhatsapp
            // A copy, so stripping and inserting ads never changes the caller's list.
            this.itemList = ArrayList(itemList)
            val filesList = this.itemList
            var isWidth = false
            if (filesList.size>0){
                // Walk backwards so removals don't shift indices still to be visited
                for (i in filesList.size - 1 downTo 0){
                    if(filesList[i].isNativeAd){
                        filesList.removeAt(i)
                    }
                }
            }
            if (filesList.size>6){
                for (i in 4 until filesList.size){
                    if (i%6 == 0){
                        isWidth = !isWidth
                    }
                }
            }

            clearAdItem()
            insertAdItem()
            notifyDataSetChanged()
        }catch (e:Exception){e.printStackTrace()}

    }

    private var nativeAd: MaxNativeAd? = null
    
    /**
     * Only stores the ad; it does not rebind any cell.
     */
    fun updateAd(nativeAd: MaxNativeAd?) {
        this.nativeAd = nativeAd
    }

    fun clearAdItem(){
        itemList.apply {
            val size = this.size
            if (size >0){
                // Walk backwards so removals don't shift indices still to be visited
                for (i in size - 1 downTo 0){
                    if(this[i].isNativeAd){
                        this.removeAt(i)
                    }

                }
            }
        }
    }
    fun insertAdItem(){
        // The ad goes in only when there are at least 3 entries. Files A, B, C become A, B, ad, C,
        // and with 2 files no ad is added.
        if (itemList.size>2){
            itemList.add(2, playerAd)
        }

    }

    private var mLastClickTime = 0L // mLastClickTime will help to cancel multiple instance of onClick i our case
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: PlayerModel) {
            if (item.isNativeAd) {

                val binding = GridAdHolderBinding.bind(itemView)
                binding.apply {
                    with(AdUtils) {
                        this@ViewHolder.adLog(
                            "getChildCount: ${layoutNative.childCount},,${this@ViewHolder.toString()},,${this@ViewHolder.itemView.toString()}")

                        // The ad-loading steps run only when isExistMaxNativeAd reports false for
                        // layoutNative. The ad item is then fetched and stored only after
                        // showNativeAdIfCached returns true.
                        if(!isExistMaxNativeAd(layoutNative)){


                            if (showNativeAdIfCached(layoutNative)) {
                                // The cast requires the adapter's context to be an Activity; any
                                // other Context throws ClassCastException here.
                                loadAllAd(context as Activity)
                                val adItem = optAdItem(layoutNative)
                                if (adItem != null) {
                                    updateAd(adItem)
                                }
                            }


                        }
                    }

                }

            }else{


                val binding = VideoItemGridBinding.bind(itemView)

                itemView.setOnClickListener {
                    // mLastClickTime is one field for the whole adapter, so a tap on any cell
                    // within 1000 ms of the previous tap on any cell is dropped. The time is
                    // stored even for dropped taps, so steady rapid tapping keeps being dropped.
                    if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                        onItemClick(item, absoluteAdapterPosition, "actionPlay")
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()//avoid multiple items click
                }

                binding.apply {
                    tvTitle.text = item.name
                    // The selected state lets a TextView set to marquee ellipsizing scroll its
                    // text.
                    tvTitle.isSelected = true
                    context.loadImage(item.realPath, ivThumbnail, R.drawable.default_placeholder)
                    ivMargin.visibility =
                        if (absoluteAdapterPosition == itemCount - 1) View.VISIBLE else View.GONE

                    ivShare.setOnClickListener {
                        // The button stays disabled for 2000 ms and is re-enabled by a post to the
                        // main looper. The callback still runs at once.
                        ivShare.isEnabled = false
                        Handler(Looper.getMainLooper()).postDelayed({ ivShare.isEnabled = true }, 2000)
                        onItemClick(item, absoluteAdapterPosition, "actionShare")
                    }

                    ivDelete.setOnClickListener {
                        ivDelete.isEnabled = false
                        Handler(Looper.getMainLooper()).postDelayed({ ivDelete.isEnabled = true }, 2000)
                        onItemClick(item, absoluteAdapterPosition, "actionDelete")
                    }
                }

            }

        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
    }
}
