/*
 * Binds trending videos to video_item rows for the list layout. Each row sends its item, position
 * and an action tag to the single onItemClick callback. The bookmark icon is chosen from
 * databaseViewModel each time a row is bound, so a change shows only after the row is bound again.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.dailymotionTitle
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.trending.TrendingModel
import com.fast.easy.videodownloader.databinding.VideoItemBinding
import com.fast.easy.videodownloader.utils.loadImage

/**
 * List rows of trending videos: the list twin of TrendingAdaptorGrid, without the ad cell.
 * onItemClick gets "playTrending", "addBookmark" or "shareTrending".
 */
class TrendingAdaptor(
    private val context: Context,
    private val databaseViewModel: DatabaseViewModel,
    private val onItemClick: (TrendingModel, Int, String) -> Unit,
) : RecyclerView.Adapter<TrendingAdaptor.ViewHolder>() {

    private var itemList = ArrayList<TrendingModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.video_item, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(itemList[position])

    override fun getItemCount() = itemList.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(newItems: ArrayList<TrendingModel>) {
        // The list is copied, so changes to the caller's list do not reach the adaptor until
        // updateList is called again.
        this.itemList = ArrayList(newItems)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = VideoItemBinding.bind(itemView)
        fun bind(item: TrendingModel) {
            binding.root.setOnClickListener {
                onItemClick.invoke(item, absoluteAdapterPosition, "playTrending")
            }
            binding.tvTitle.text = item.title
            binding.tvTitle.isSelected = true
            // Every row shows dailymotionTitle as its category, whatever the item is.
            binding.tvCategory.text = dailymotionTitle
            binding.tvDetail.text = ""
            // The ad area of the shared layout is always hidden here, because this list has no ad
            // cell.
            binding.layoutNative.visibility = View.GONE
            // The ivDelete icon doubles as the bookmark toggle in this adaptor, and sends
            // addBookmark.
            binding.ivDelete.setOnClickListener {
                onItemClick.invoke(item, absoluteAdapterPosition, "addBookmark")
            }
            binding.ivShare.setOnClickListener {
                onItemClick.invoke(item, absoluteAdapterPosition, "shareTrending")
            }
            // Only the last row shows the bottom spacer. With 10 items, only position 9 has it
            // visible.
            binding.ivMargin.visibility =
                if (absoluteAdapterPosition == itemCount - 1) View.VISIBLE else View.GONE
            // The icon is selected when a bookmark with the item's mainUrl exists.
            binding.ivDelete.setImageResource(
                if (databaseViewModel.isBookmarkExist(item.mainUrl)) R.drawable.ic_bookmark_selected
                else R.drawable.ic_bookmark_unselected
            )
            context.loadImage(item.thumbnailUrl, binding.ivThumbnail, R.drawable.default_placeholder)
        }
    }
}
