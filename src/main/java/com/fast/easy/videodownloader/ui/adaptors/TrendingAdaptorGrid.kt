/*
 * Shows trending videos in a grid and puts one ad entry at index 2 when the list has more than two
 * items. updateList copies the incoming list, strips entries flagged isNativeAd, inserts
 * trendingAd and redraws everything. getItemViewType returns a layout resource id, and
 * onCreateViewHolder inflates that id directly. bind fills either the ad container or a video
 * cell, and reports clicks through onItemClick with an action string. Example: 5 videos give 6
 * rows with the ad at index 2, and 2 videos give 2 rows with no ad.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.AdUtils
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.trending.trendingAd
import com.fast.easy.videodownloader.data.trending.TrendingModel
import com.fast.easy.videodownloader.databinding.GridAdHolderBinding
import com.fast.easy.videodownloader.databinding.VideoItemGridBinding
import com.fast.easy.videodownloader.utils.loadImage

class TrendingAdaptorGrid(
    private val context: Context,
    private val databaseViewModel: DatabaseViewModel,
    private val onItemClick: (TrendingModel, Int, String) -> Unit,
) :
    RecyclerView.Adapter<TrendingAdaptorGrid.ViewHolder>() {

    /**
     * Owned by the adapter and replaced on each updateList, so ad insertion never changes the
     * caller's list.
     */
    private var itemList = ArrayList<TrendingModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is the layout id from getItemViewType, so no mapping from view type to layout
        // is needed.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(newItems: ArrayList<TrendingModel>) {

        this.itemList = ArrayList(newItems)
        // Runs before insertAdItem so an ad entry already in the incoming list is not shown twice.
        clearAdItem()

        insertAdItem()

        notifyDataSetChanged()
    }

    fun clearAdItem(){
        val adIndices: MutableList<Int> = mutableListOf() // Store indices of ad items

        // Collects the indices in ascending order, which the reverse removal loop below relies on.
        for (i in this.itemList.indices) {
            if (this.itemList[i].isNativeAd) {
                adIndices.add(i)
            }
        }
        // Remove from the end so earlier indices stay valid
        for (i in adIndices.size - 1 downTo 0) {
            itemList.removeAt(adIndices[i])
        }
    }


    fun insertAdItem() {
        // Index 2 needs at least three items, so lists of 0 to 2 items get no ad.
        if (this.itemList.size > 2) {
            this.itemList.add(2, trendingAd)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (itemList[position].isNativeAd) {
            R.layout.grid_ad_holder
        } else {
            R.layout.video_item_grid
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: TrendingModel) {
            if (item.isNativeAd) {
                val adHolderBinding = GridAdHolderBinding.bind(itemView)
                if (!AdUtils.isExistMaxNativeAd(adHolderBinding.layoutNative)) {
                    if (AdUtils.showNativeAdIfCached(adHolderBinding.layoutNative)) {
                        // The context is cast to Activity, so this adapter must be created with an
                        // Activity context when ad rows can appear.
                        AdUtils.loadAllAd(context as Activity)
                    }
                }
            } else {
                val binding = VideoItemGridBinding.bind(itemView)
                // absoluteAdapterPosition is read when the click happens and counts the ad row, so
                // the video that was at input index 2 is reported as 3.
                binding.root.setOnClickListener {
                    onItemClick.invoke(
                        item, absoluteAdapterPosition, "playTrending"
                    )
                }

                binding.tvTitle.text = item.title
                binding.tvTitle.isSelected = true
                binding.ivDelete.setImageResource(R.drawable.ic_bookmark_unselected2)
                binding.ivDelete.setOnClickListener {
                    onItemClick.invoke(item, absoluteAdapterPosition, "addBookmark")
                }
                binding.ivShare.setOnClickListener {
                    onItemClick.invoke(item, absoluteAdapterPosition, "shareTrending")
                }
                // Only the final row shows the extra margin view.
                if (absoluteAdapterPosition == itemCount-1){
                    binding.ivMargin.visibility = View.VISIBLE
                }else{
                    binding.ivMargin.visibility = View.GONE
                }

                // Checked on every bind, so the bookmark icon follows the database after
                // notifyDataSetChanged.
                val isExist = databaseViewModel.isBookmarkExist(item.mainUrl)

                if (isExist) {
                    binding.ivDelete.setImageResource(R.drawable.ic_bookmark_selected)
                } else {
                    binding.ivDelete.setImageResource(R.drawable.ic_bookmark_unselected)
                }


                context.loadImage(
                    item.thumbnailUrl,
                    binding.ivThumbnail,
                    R.drawable.default_placeholder2
                )
            }


        }
    }
}
