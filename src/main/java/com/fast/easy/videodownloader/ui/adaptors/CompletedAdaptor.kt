/*
 * Shows finished downloads as rows with a thumbnail loaded from the file path, the name, a site
 * title derived from the stored website and a formatted file size. Play, share and delete taps all
 * go through one callback that gets the item, its current adapter position and an action string,
 * so the owner tells the actions apart. Each row can also reveal a native layout, depending on its
 * position and on a remote config flag read through the view model's repository.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.getProbableWebsite
import com.fast.easy.videodownloader.data.database.CompletedDownloads
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.databinding.VideoItemBinding
import com.fast.easy.videodownloader.utils.loadImage

class CompletedAdaptor(
    private val context: Context,
    private val databaseViewModel: DatabaseViewModel,
    private val onItemClick: (CompletedDownloads, Int, String) -> Unit,
) : RecyclerView.Adapter<CompletedAdaptor.ViewHolder>() {

    private var itemList: ArrayList<CompletedDownloads> = arrayListOf()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = VideoItemBinding.bind(itemView)
        // The listeners read absoluteAdapterPosition when tapped, not when bound, so they report
        // the row's position at the moment of the tap.
        fun bind(item: CompletedDownloads) {
            itemView.setOnClickListener {
                onItemClick.invoke(item, absoluteAdapterPosition, "actionPlay")
            }

            binding.tvTitle.text = item.name
            binding.tvCategory.text = item.website.getProbableWebsite().title
            binding.tvDetail.text = Formatter.formatFileSize(context, item.size)

            // Only the last row shows the margin view; recycled holders need the GONE branch to
            // clear it.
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

            // The native layout is visible at positions 1, 5, 10, 15 and so on, never at 0, and
            // only while downloadFragmentNative equals 1; position 4 hides it and position 5 shows
            // it. Every branch sets visibility, so recycled rows keep no stale state.
            if (absoluteAdapterPosition != 0) {
                if ((absoluteAdapterPosition % 5 == 0) || absoluteAdapterPosition == 1) {
                    if (databaseViewModel.databaseRepository.remoteConfig.downloadFragmentNative.value == 1) {
                        binding.layoutNative.visibility = View.VISIBLE
                    } else
                        binding.layoutNative.visibility = View.GONE
                } else
                    binding.layoutNative.visibility = View.GONE
            } else binding.layoutNative.visibility = View.GONE

            context.loadImage(
                item.filePath,
                binding.ivThumbnail,
                R.drawable.default_placeholder
            )
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.video_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Replaces the list by reference and redraws all rows, which also moves the last-row margin
     * and the native layout positions.
     */
    fun updateList(itemList: ArrayList<CompletedDownloads>) {
        this.itemList = itemList
        notifyDataSetChanged()
    }
}
