/*
 * Lists downloads in progress, each row showing a title, a thumbnail, a progress bar and a
 * downloaded/total size text, with buttons that report pause, cancel and open-link actions to one
 * callback. The callback receives the item, its adapter position and an action string, and the
 * caller decides what happens next. The list changes only through updateList and removeAt, and
 * both redraw every row. A row's look follows downloadStatus, and a cancelled item stays in the
 * list but is hidden.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.ads.MaxNativeAd
import com.fast.easy.videodownloader.data.database.ProgressDownloads
import com.fast.easy.videodownloader.databinding.ProgressItemBinding
import com.fast.easy.videodownloader.utils.getIntPercent
import com.fast.easy.videodownloader.utils.loadImage
import java.io.File

class ProgressAdaptor(
    private val context: Context,
    private val onItemClick: (ProgressDownloads, Int, String) -> Unit
) : RecyclerView.Adapter<ProgressAdaptor.ViewHolder>() {
    /**
     * Starts empty, so no rows are drawn until updateList is called.
     */
    private var itemList = ArrayList<ProgressDownloads>()
    private var nativeAd: MaxNativeAd? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = ProgressItemBinding.bind(itemView)
        fun bind(item: ProgressDownloads) {

            // The bar uses the stored sizeDownloaded, while the size text uses the file's length
            // on disk, so the two can differ.
            binding.progressBar.progress = getIntPercent(item.sizeDownloaded, item.totalSize)
            // An empty path counts as missing without touching the file system, and a missing file
            // counts as 0 bytes.
            val isExists = if (item.path.isEmpty()) false else File(item.path).exists()
            val total = item.totalSize
            val currentSize = if (isExists) File(item.path).length() else 0L

            // Never show the download as complete while it is still listed here
            val downloadedSize = if(currentSize >= total) {
                // Example: total 5,000,000 with a 5,000,000-byte file shows 4,999,000 bytes
                // downloaded. A total under 1000, such as an unknown 0, shows 0.
                (total - 1000).coerceAtLeast(0)
            } else {
                currentSize
            }

            val totalSize = Formatter.formatFileSize(context, total)
            val downloaded = Formatter.formatFileSize(context, downloadedSize)
            val size = "$downloaded/$totalSize"

            binding.tvTitle.text = item.name
            binding.tvSize.text = size

            // Only the last row shows ivMargin, for example row 4 of a 5-item list.
            val isLast = (absoluteAdapterPosition == itemCount - 1)
            if (isLast) {
                binding.ivMargin.visibility = View.VISIBLE
            } else {
                binding.ivMargin.visibility = View.GONE
            }

            // Any other status leaves the icon and visibility as the holder had them from its last
            // bind.
            when (item.downloadStatus) {
                "statusPause" -> {
                    itemView.visibility = View.VISIBLE
                    binding.ivPause.setImageResource(R.drawable.ic_download)
                }
                "statusCancelled" -> {
                    itemView.visibility = View.GONE
                }
                "statusProgress" -> {
                    itemView.visibility = View.VISIBLE
                    binding.ivPause.setImageResource(R.drawable.ic_pause)
                }
            }

            // The same "statusPause" action is sent whether the button shows pause or download.
            // The spinner replaces the button for 2000 ms whatever the callback does.
            binding.ivPause.setOnClickListener {
                binding.progress.visibility = View.VISIBLE
                binding.ivPause.visibility = View.INVISIBLE
                onItemClick(item, absoluteAdapterPosition, "statusPause")
                Handler(Looper.getMainLooper()).postDelayed({
                    binding.progress.visibility = View.INVISIBLE
                    binding.ivPause.visibility = View.VISIBLE
                },2000)
            }

            binding.ivCancel.setOnClickListener {
                onItemClick(item, absoluteAdapterPosition, "statusCancelled")
            }
            binding.ivOpenLink.setOnClickListener {
                onItemClick(item, absoluteAdapterPosition, "actionOpenLink")
            }

            context.loadImage(item.thumbnailUrl, binding.ivThumbnail, R.drawable.default_placeholder)

            binding.layoutNative.visibility = View.GONE

        }
    }

    /**
     * Removes the first element equal to item. If none matches, the list is unchanged but still
     * redrawn.
     */
    fun removeAt(item: ProgressDownloads) {
        itemList.remove(item)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.progress_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(item)
    }

    override fun getItemCount() = itemList.size

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to it appear only after
     * another notify.
     */
    fun updateList(itemList: ArrayList<ProgressDownloads>) {
        this.itemList = itemList
        notifyDataSetChanged()
    }

    fun updateAd(nativeAd: MaxNativeAd?) {
        this.nativeAd = nativeAd
    }
}
