/*
 * Shows a list of HomeOptions as tab rows, each with a title and an icon whose color and image
 * follow the item's isSelected flag. The caller passes in the list and a click callback, and
 * tapping a row reports the item and its position. A new list goes in through updateList, which
 * redraws every row.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.tabs.HomeOptions
import com.fast.easy.videodownloader.databinding.HomeTabsBinding

class HomeOptionsAdaptor(
    private var itemList: List<HomeOptions>,
    private val context: Context,
    private val onItemClick: (HomeOptions, Int) -> Unit
) : RecyclerView.Adapter<HomeOptionsAdaptor.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = HomeTabsBinding.bind(itemView)
        /**
         * Both branches set the text color and the icon, so a recycled row never keeps the look of
         * the item it showed before.
         */
        fun bind(
            item: HomeOptions, context: Context, position: Int, onItemClick: (HomeOptions, Int) -> Unit
        ) {
            binding.tabTitle.text = item.title
            if (item.isSelected){
                binding.tabTitle.setTextColor(ContextCompat.getColor(context, R.color.icon_selected))
                binding.tabIcon.setImageResource(item.selectedIcon)
            } else {
                binding.tabTitle.setTextColor(ContextCompat.getColor(context, R.color.icon_unselected))
                binding.tabIcon.setImageResource(item.unSelectedIcon)
            }

            // The position is captured when the row is bound. Because updateList rebinds all rows,
            // it stays in step after a list change.
            itemView.setOnClickListener {
                onItemClick(item, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.home_tabs, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        holder.bind(item, context, position, onItemClick)
    }

    override fun getItemCount() = itemList.size

    fun updateList(itemList: List<HomeOptions>){
        this.itemList = itemList
        notifyDataSetChanged()
    }

}
