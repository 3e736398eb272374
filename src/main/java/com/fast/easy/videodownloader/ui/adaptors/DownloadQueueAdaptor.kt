/*
 * Lists the quality and size options for a queued download and marks one as selected with a
 * different icon. The owner passes the starting selection and gets taps through onItemClick with
 * the item and its index. It calls updateSelected to move the mark, which redraws every row so
 * that both the old and the new row change icon.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.database.DownloadQueue
import com.fast.easy.videodownloader.databinding.QueueVideoItemBinding

class DownloadQueueAdaptor(
    private val context: Context,
    private var selectedPos: Int,
    private val onItemClick: (DownloadQueue, Int) -> Unit,
) : RecyclerView.Adapter<DownloadQueueAdaptor.ViewHolder>() {

    private var itemList: ArrayList<DownloadQueue> = arrayListOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = QueueVideoItemBinding.bind(itemView)
        // The selection check compares the bind-time position with selectedPos, so a row changes
        // icon only after it is rebound.
        fun bind(
            item: DownloadQueue,
            onItemClick: (DownloadQueue, Int) -> Unit,
            position: Int,
            context: Context,
            selectedPos: Int,
        ) {
            itemView.setOnClickListener {

                onItemClick.invoke(item, position)
            }
            binding.tvPixels.text = item.quality
            // formatShortFileSize gives a shorter, less precise size string than formatFileSize.
            binding.tvSize.text = Formatter.formatShortFileSize(context, item.size)

            if (position == selectedPos) {
                binding.ivSelect.setImageResource(R.drawable.ic_selected_saved)
            } else {
                binding.ivSelect.setImageResource(R.drawable.ic_unselect_saved)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.queue_video_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(itemList[position], onItemClick, position, context, selectedPos)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun updateSelected(selectedPos: Int) {
        this.selectedPos = selectedPos
        notifyDataSetChanged()
    }

    /**
     * Stores the caller's list itself, not a copy; selectedPos keeps its old value and is then
     * compared against positions in the new list.
     */
    fun updateList(itemList: ArrayList<DownloadQueue>) {
        this.itemList = itemList
        notifyDataSetChanged()
    }
}
