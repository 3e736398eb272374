/*
 * Shows a fixed set of video sites, each with an icon and a title, and reports a tap with the site
 * and its position. The site list is never stored: getSiteList builds it again on every count and
 * bind call and picks one of two orders by the device's Android version.
 */
package com.fast.easy.videodownloader.ui.adaptors

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.browser.getPlatformChingari
import com.fast.easy.videodownloader.browser.getPlatformDailymotion
import com.fast.easy.videodownloader.browser.getPlatformFacebook
import com.fast.easy.videodownloader.browser.getPlatformFacebookWatch
import com.fast.easy.videodownloader.browser.getPlatformInstagram
import com.fast.easy.videodownloader.browser.getPlatformLikee
import com.fast.easy.videodownloader.browser.getPlatformTwitter
import com.fast.easy.videodownloader.browser.getPlatformVimeo
import com.fast.easy.videodownloader.browser.getPlatformWhatsapp
import com.fast.easy.videodownloader.data.models.SiteModel
import com.fast.easy.videodownloader.databinding.VideoSiteBinding

class SiteAdaptor(
    private val onSiteClick: (SiteModel, Int) -> Unit
) : RecyclerView.Adapter<SiteAdaptor.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding = VideoSiteBinding.bind(itemView)
        fun bind(
            item: SiteModel,
            onSiteClick: (SiteModel, Int) -> Unit,
            position: Int
        ) {
            itemView.setOnClickListener {
                onSiteClick(item, position)
            }

            binding.ivIcon.setImageResource(item.drawable)
            binding.tvTitle.text = item.title
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.video_site, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indexing works because both lists have eight entries, so getItemCount and this lookup
        // agree on any version.
        val item = getSiteList()[position]
        holder.bind(item, onSiteClick, position)
    }

    /**
     * Rebuilds the site list just to count it, which gives 8.
     */
    override fun getItemCount() = getSiteList().size

    /**
     * Each call runs every getPlatform function again and builds both lists, though only one is
     * returned.
     */
    private fun getSiteList(): List<SiteModel> {
        val config = listOf(
            getPlatformFacebookWatch(),
            getPlatformDailymotion(),
            getPlatformTwitter(),
            getPlatformVimeo(),
            getPlatformFacebook(),
            getPlatformInstagram(),
            getPlatformLikee(),
            getPlatformChingari(),
        )
        val configOld = listOf(
            getPlatformFacebookWatch(),
            getPlatformDailymotion(),
            getPlatformTwitter(),
            getPlatformVimeo(),
            getPlatformWhatsapp(),
            getPlatformInstagram(),
            getPlatformLikee(),
            getPlatformFacebook(),
        )
        // From API 30 (R) up, the list drops Whatsapp, adds Chingari and moves Facebook from last
        // to fifth. So position 4 is Facebook on API 30 and Whatsapp on API 29.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) config else configOld
    }

}
