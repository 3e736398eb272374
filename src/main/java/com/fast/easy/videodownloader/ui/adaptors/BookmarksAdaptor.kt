/*
 * Shows saved bookmarks as rows of the shared history item layout, each with a site icon picked
 * from the URL and the URL as its title. The owner fills the list through updateBookmarks and gets
 * row taps and remove taps through the two callbacks, each with the bookmark and its index.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.getProbableWebsite
import com.fast.easy.videodownloader.data.database.Bookmark
import com.fast.easy.videodownloader.databinding.HistoryItemBinding

class BookmarksAdaptor(
    private val onBookmarkClick: (Bookmark, Int) -> Unit,
    private val onBookmarkRemoved: (Bookmark, Int) -> Unit
) : RecyclerView.Adapter<BookmarksAdaptor.ViewHolder>() {

    private var itemList: ArrayList<Bookmark> = arrayListOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = HistoryItemBinding.bind(itemView)
        // The index is captured when the row is bound, so a callback reports the position from the
        // last bind; updateBookmarks rebinds every row, which keeps these indices in step after a
        // list change.
        fun bind(
            item: Bookmark,
            onBookmarkClick: (Bookmark, Int) -> Unit,
            onBookmarkRemoved: (Bookmark, Int) -> Unit,
            position: Int
        ) {
            itemView.setOnClickListener {
                onBookmarkClick.invoke(item, position)
            }

            binding.ivTab.setImageResource(item.url.getProbableWebsite().drawable)
            binding.tvTitle.text = item.url

            binding.ivRemove.setOnClickListener {
                onBookmarkRemoved.invoke(item, position)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.history_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(itemList[position], onBookmarkClick, onBookmarkRemoved, position)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Stores the caller's list itself, not a copy, then redraws every row because no per-item
     * change is tracked.
     */
    fun updateBookmarks(itemList: ArrayList<Bookmark>) {
        this.itemList = itemList
        notifyDataSetChanged()
    }
}
