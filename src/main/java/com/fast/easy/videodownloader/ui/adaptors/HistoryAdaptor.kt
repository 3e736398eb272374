/*
 * Lists browsing-history URLs, each row showing the URL text and an icon chosen by
 * getProbableWebsite. Row taps and remove taps go to the two callbacks with the item and its
 * index. updateHistory swaps in the caller's list and rebinds every row.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.getProbableWebsite
import com.fast.easy.videodownloader.data.database.History
import com.fast.easy.videodownloader.databinding.HistoryItemBinding

class HistoryAdaptor(
    private val onHistoryClick: (History, Int) -> Unit,
    private val onHistoryRemoved: (History, Int) -> Unit,
) : RecyclerView.Adapter<HistoryAdaptor.ViewHolder>() {
    private var itemList = ArrayList<History>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutResId = R.layout.history_item
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutResId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(
            item,
            onHistoryClick,
            onHistoryRemoved,
            position
        )
    }

    override fun getItemCount(): Int = itemList.size

    fun updateHistory(itemList: ArrayList<History>) {
        this.itemList = itemList
        notifyDataSetChanged()
    }

    /**
     * A nested rather than inner class, so it cannot reach the adapter's callbacks and receives
     * them through bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = HistoryItemBinding.bind(itemView)
        fun bind(
            item: History,
            onHistoryClick: (History, Int) -> Unit,
            onHistoryRemoved: (History, Int) -> Unit,
            position: Int,
        ) {
            // position is the index captured at bind time, not read at tap time. It is refreshed
            // whenever the row is rebound, as happens for every row on updateHistory's full
            // refresh.
            itemView.setOnClickListener {
                onHistoryClick(item, position)
            }

            binding.apply {
                ivTab.setImageResource(item.url.getProbableWebsite().drawable)
                tvTitle.text = item.url

                ivRemove.setOnClickListener {
                    onHistoryRemoved(item, position)
                }
            }
        }
    }
}
