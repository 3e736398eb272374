/*
 * Keeps the list of open browser windows and the one on screen, and shows each window as a tab
 * row. A window joins through addWindow and becomes current. Switching windows is done by
 * hideAllWindows followed by showWindow. removeTab and removeAllTabs take the fragments out of the
 * FragmentManager, update the list and report back through callbacks. Clicks and removals go to
 * the lambdas given to setClickListeners; before that call, taps do nothing.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.DownloaderBrowserWindow
import com.fast.easy.videodownloader.browser.getProbableWebsite
import com.fast.easy.videodownloader.databinding.HistoryItemBinding

/**
 * Holds the open browser windows (fragments in HomeFragment's layout_browser) and lists them as
 * tabs, reusing the history_item row. currentWindow is the one shown, or null when none is.
 */
class SitesTabsAdaptor : RecyclerView.Adapter<SitesTabsAdaptor.ViewHolder>() {

    /**
     * Its order is the tab order, so a position from a row indexes this list directly.
     */
    private val windows = ArrayList<DownloaderBrowserWindow>()
    var currentWindow: DownloaderBrowserWindow? = null
        private set
    private var onTabClick: ((DownloaderBrowserWindow, Int) -> Unit)? = null
    private var onTabRemoved: ((DownloaderBrowserWindow, Int) -> Unit)? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = HistoryItemBinding.bind(itemView)
        fun bind(item: DownloaderBrowserWindow) {
            val url = item.getCurrentUrl()
            binding.ivTab.setImageResource(url.getProbableWebsite().drawable)
            binding.tvTitle.text = url
            // The position is read at click time rather than bind time, so it stays right after
            // earlier rows are removed.
            itemView.setOnClickListener { onTabClick?.invoke(item, absoluteAdapterPosition) }
            binding.ivRemove.setOnClickListener { onTabRemoved?.invoke(item, absoluteAdapterPosition) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.history_item, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(windows[position])

    override fun getItemCount() = windows.size

    fun setClickListeners(
        onTabClick: (DownloaderBrowserWindow, Int) -> Unit,
        onTabRemoved: (DownloaderBrowserWindow, Int) -> Unit
    ) {
        this.onTabClick = onTabClick
        this.onTabRemoved = onTabRemoved
    }

    /**
     * Called when a window's view is created; it becomes the current one. onAdded gets the count.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun addWindow(window: DownloaderBrowserWindow, onAdded: (Int) -> Unit) {
        // The duplicate check keeps a window that is added again from showing as two tabs, while
        // still making it current.
        if (!windows.contains(window)) windows.add(window)
        currentWindow = window
        notifyDataSetChanged()
        onAdded(windows.size)
    }

    /**
     * This only hides the views and leaves currentWindow unchanged. A window whose view is null is
     * skipped.
     */
    fun hideAllWindows() = windows.forEach { it.view?.visibility = View.GONE }

    /**
     * Only the chosen window is made visible; the others keep their state, so callers hide them
     * first with hideAllWindows. The position must be within the list.
     */
    fun showWindow(position: Int) {
        currentWindow = windows[position].also {
            it.view?.visibility = View.VISIBLE
            it.binding.page.onResume()
        }
    }

    fun loadNewUrl(url: String) {
        // Does nothing when no window is current, such as after the shown tab was removed.
        currentWindow?.loadNewUrl(url)
    }

    /**
     * onRemoved gets whether the removed tab was the one shown, and the tabs left.
     */
    fun removeTab(
        activity: FragmentActivity,
        position: Int,
        window: DownloaderBrowserWindow,
        onRemoved: (Boolean, Int) -> Unit
    ) {
        activity.supportFragmentManager.beginTransaction().remove(window).commit()
        windows.remove(window)
        // wasCurrent is read after the removal from the list but before currentWindow is cleared,
        // so the caller learns whether it must pick or create another window to show.
        val wasCurrent = window == currentWindow
        if (wasCurrent) currentWindow = null
        notifyItemRemoved(position)
        onRemoved(wasCurrent, windows.size)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun removeAllTabs(activity: FragmentActivity, onRemoved: () -> Unit) {
        // One transaction removes every window fragment, and is committed before the list is
        // cleared.
        val transaction = activity.supportFragmentManager.beginTransaction()
        windows.forEach { transaction.remove(it) }
        transaction.commit()
        windows.clear()
        currentWindow = null
        notifyDataSetChanged()
        onRemoved()
    }
}
