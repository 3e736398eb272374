/*
 * Shows finished downloads in a grid that mixes video cells with a single native ad cell.
 * updateList copies the given list, strips any earlier ad entries and, when more than two videos
 * remain, inserts the entry from getDownloadAd at index 2, then redraws everything.
 * getItemViewType returns a layout resource id. onCreateViewHolder inflates that id directly, and
 * bind picks the matching binding by checking isNativeAd on the same item. Play, share and delete
 * taps go to one callback with the item, its position and an action string.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.data.database.CompletedDownloads
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.databinding.GridAdHolderBinding
import com.fast.easy.videodownloader.databinding.VideoItemGridBinding
import com.fast.easy.videodownloader.download.getDownloadAd
import com.fast.easy.videodownloader.utils.loadImage

class CompletedAdaptorGrid(
    private val context: Context,
    private val databaseViewModel: DatabaseViewModel,
    private val onItemClick: (CompletedDownloads, Int, String) -> Unit,
) : RecyclerView.Adapter<CompletedAdaptorGrid.ViewHolder>() {

    private var itemList: ArrayList<CompletedDownloads> = arrayListOf()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: CompletedDownloads) {
            // loadAllAd runs only when isExistMaxNativeAd is false and showNativeAdIfCached
            // returns true; the layout's context must be an Activity for the cast to succeed.
            if (item.isNativeAd) {
                val bindings = GridAdHolderBinding.bind(itemView)
                if (!AdUtils.isExistMaxNativeAd(bindings.layoutNative)) {
                    if (AdUtils.showNativeAdIfCached(bindings.layoutNative)) {
                        AdUtils.loadAllAd(bindings.layoutNative.context as Activity)
                    }
                }
            } else {

                itemView.setOnClickListener {
                    onItemClick.invoke(item, absoluteAdapterPosition, "actionPlay")
                }

                // The binding is created on each bind because the holder's layout depends on its
                // view type, so one binding field can't serve both kinds.
                val binding = VideoItemGridBinding.bind(itemView)
                binding.tvTitle.text = item.name

                // Only the last cell shows the margin view; when an ad is present the last cell is
                // still a video, because the ad sits at index 2 and at least one video follows it.
                if (absoluteAdapterPosition == itemCount - 1)
                    binding.ivMargin.visibility = View.VISIBLE
                else
                    binding.ivMargin.visibility = View.GONE

                binding.ivShare.setOnClickListener {
                    onItemClick.invoke(item, absoluteAdapterPosition, "actionShare")
                }

                binding.ivDelete.setOnClickListener {
                    onItemClick.invoke(item, absoluteAdapterPosition, "actionDelete")
                }
                context.loadImage(
                    item.filePath,
                    binding.ivThumbnail,
                    R.drawable.default_placeholder
                )
            }
        }
    }


    /**
     * viewType is already the layout id from getItemViewType, so no mapping is needed here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(itemList[position])
    }

    /**
     * Five videos become six entries after insertAdItem; position 2 then maps to grid_ad_holder
     * and every other position maps to video_item_grid.
     */
    override fun getItemViewType(position: Int): Int {
        return if (itemList[position].isNativeAd) {
            R.layout.grid_ad_holder
        } else {
            R.layout.video_item_grid
        }
    }


    override fun getItemCount(): Int {
        return itemList.size
    }

    fun updateList(context: Context, itemList: ArrayList<CompletedDownloads>) {
        // Copying keeps the removals and the insertion below from changing the caller's list.
        this.itemList = ArrayList(itemList)
        var switchAd = false
        // Walk backwards so removals don't shift the indices still to be visited
        for (index in this.itemList.indices.reversed()) {
            if (this.itemList[index].isNativeAd) {
                this.itemList.removeAt(index)
            }
        }
        if (this.itemList.size > 6) {
            for ((index, value) in this.itemList.withIndex()) {
                if (index > 3) {
                    if (index % 6 == 0) {
                        switchAd = !switchAd
                    }
                    if (index % 2 == 0) {
                        if (switchAd) {
                        }
                    }
                }
            }
        }
        clearAdItem()
        insertAdItem()
        notifyDataSetChanged()
    }

    /**
     * Walks backwards, like the loop above, so removing an entry doesn't skip the one after it.
     */
    fun clearAdItem() {
        for (index in itemList.indices.reversed()) {

            if (itemList[index].isNativeAd) {
                itemList.removeAt(index)
            }

        }
    }

    /**
     * Runs after clearAdItem, so at most one ad entry exists; with two or fewer videos no ad is
     * added, and two videos stay two entries.
     */
    fun insertAdItem() {
        if (itemList.size > 2) {
            itemList.add(
                2,
                getDownloadAd()
            )
        }
    }
}
