/*
 * Lists video files as rows, each showing a name, a thumbnail, a formatted size and a category
 * label, and passes row, share and delete taps to onItemClick with an action string and the row's
 * current adapter position. updateList swaps in the caller's list and the WhatsApp flag, then
 * rebinds every row, and bind reads that flag to choose the category label. Every row is inflated
 * from video_item.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.whatsappTitle
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import com.fast.easy.videodownloader.databinding.VideoItemBinding
import com.fast.easy.videodownloader.utils.loadImage
import java.io.File

class FilesAdaptor(
    private val context: Context,
    private val databaseViewModel: DatabaseViewModel,
    private val onItemClick: (PlayerModel, Int, String) -> Unit
) : RecyclerView.Adapter<FilesAdaptor.ViewHolder>() {
    private var itemList = ArrayList<PlayerModel>()
    private var isWhatsapp = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutResId = R.layout.video_item
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutResId, parent, false)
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
            else -> R.layout.video_item
        }
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so changes the caller makes to it
     * later show up after the next notify. isWhatsapp is set first so that the full rebind below
     * already sees it.
     */
    fun updateList(itemList: ArrayList<PlayerModel>, isWhatsapp: Boolean = false) {
        this.isWhatsapp = isWhatsapp
        this.itemList = itemList
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = VideoItemBinding.bind(itemView)
        fun bind(item: PlayerModel) {
            itemView.setOnClickListener {
                // absoluteAdapterPosition is read when the tap happens, not when the row was
                // bound, so it reflects any moves since binding.
                onItemClick(item, absoluteAdapterPosition, "actionPlay")
            }
            binding.apply {
                tvTitle.text = item.name
                context.loadImage(item.realPath, ivThumbnail, R.drawable.default_placeholder)
                tvDetail.text = Formatter.formatFileSize(context, item.fileSize)

                // In WhatsApp mode every row gets the same fixed title; otherwise the label is the
                // name of the file's folder.
                if (isWhatsapp) {
                    tvCategory.text = whatsappTitle
                } else {
                    try {
                        // Example: /storage/emulated/0/Movies/a.mp4 gives Movies, while
                        // /storage/emulated/0/a.mp4 gives 0, which the next line shows as the root
                        // string. A path with no parent also falls back to the root string.
                        val parent = File(item.realPath).parentFile?.name ?: context.getString(R.string.root)
                        tvCategory.text = if (parent == "0") context.getString(R.string.root) else parent
                    }catch (_: Exception){

                    }

                }
                // Only the last row shows the margin view; with 4 items, only position 3 shows it.
                // It is set on every bind so that a recycled row loses it again.
                ivMargin.visibility =
                    if (absoluteAdapterPosition == itemCount - 1) View.VISIBLE else View.GONE
                ivShare.setOnClickListener {
                    onItemClick(item, absoluteAdapterPosition, "actionShare")
                }
                ivDelete.setOnClickListener {
                    onItemClick(item, absoluteAdapterPosition, "actionDelete")
                }

                // layoutNative is shown at position 1 and at multiples of 5 (5, 10, 15…) and
                // hidden at other positions, 0 included, so a recycled row shows no stale card.
                if (absoluteAdapterPosition != 0) {
                    if (absoluteAdapterPosition % 5 == 0 || absoluteAdapterPosition == 1) {
                        layoutNative.visibility = View.VISIBLE
                    } else {
                        layoutNative.visibility = View.GONE
                    }
                } else {
                    layoutNative.visibility = View.GONE
                }
            }

        }
    }
}
