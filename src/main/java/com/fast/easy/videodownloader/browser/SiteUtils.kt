/*
 * Holds the fixed addresses and titles of supported sites, builds a SiteModel for each, and maps
 * text to either a site or a loadable URL. getProbableWebsite picks a model by the first host
 * fragment found, falling back to the Google model. getUrlFromText first rewrites Facebook and
 * Twitter www links to their mobile hosts. It then returns the text as an http URL if it looks
 * like a web address, or as a Google search URL otherwise.
 */
package com.fast.easy.videodownloader.browser

import android.util.Patterns
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.models.SiteModel
import java.net.URLEncoder

const val twitterUrl = "https://twitter.com/"
const val twitterBaseUrl = "https://twittervideodownloaderpro.com/twittervideodownloadv2/index.php"
const val instagramBaseUrl = "https://www.instagram.com/p/"
const val instagramPostUrl = "/?__a=1"
const val vimeoBaseUrl = "https://player.vimeo.com/video/"
const val vimeoConfig = "/config"
const val chingariWebsite = "https://chingari.io/post/latest"
const val dailymotionWebsite = "https://www.dailymotion.com/"
const val facebookWebsite = "https://m.facebook.com/"
const val facebookwatchWebsite = "https://m.facebook.com/watch/"
const val instagramWebsite = "https://www.instagram.com"
const val twitterWebsite = "https://mobile.twitter.com"
const val vimeoWebsite = "https://vimeo.com/watch"
const val googleWebsite = "https://www.google.com/"
const val likeeWebsite = "https://likee.video/trending#/"
const val whatsappWebsite = "Whatsapp Unique 11423"
const val chingariTitle = "Chingari"
const val dailymotionTitle = "Dailymotion"
const val facebookTitle = "Facebook"
const val facebookwatchTitle = "FB Watch"
const val instagramTitle = "Instagram"
const val twitterTitle = "Twitter"
const val vimeoTitle = "Vimeo"
const val googleTitle = "Google"
const val likeeTitle = "Likee"
const val whatsappTitle = "Whatsapp"

/**
 * These are plain case-sensitive substring tests, so TWITTER.COM does not match, unlike in
 * getProbableWebsite.
 */
fun String.mightBeTwitter() = contains("twitter.com")
fun String.mightBeFacebook() = contains("facebook.com")
fun String.mightBeFacebookWatch() = contains("fb.watch")

fun getPlatformTwitter() = SiteModel(
    R.drawable.ic_twitter,
    twitterTitle,
    twitterWebsite
)

fun getPlatformDailymotion() = SiteModel(
    R.drawable.ic_dailymotion,
    dailymotionTitle,
    dailymotionWebsite
)

fun getPlatformFacebook() = SiteModel(
    R.drawable.ic_facebook,
    facebookTitle,
    facebookWebsite
)

fun getPlatformFacebookWatch() = SiteModel(
    R.drawable.ic_fb_watch,
    facebookwatchTitle,
    facebookwatchWebsite
)

fun getPlatformInstagram() = SiteModel(
    R.drawable.ic_instagram,
    instagramTitle,
    instagramWebsite
)

fun getPlatformVimeo() = SiteModel(
    R.drawable.ic_vimeo,
    vimeoTitle,
    vimeoWebsite
)

fun getPlatformWhatsapp() = SiteModel(
    R.drawable.ic_whatsapp,
    whatsappTitle,
    whatsappWebsite
)

fun getPlatformLikee() = SiteModel(
    R.drawable.ic_likee,
    likeeTitle,
    likeeWebsite
)

fun getPlatformChingari() = SiteModel(
    R.drawable.ic_chingari,
    chingariTitle,
    chingariWebsite
)

/**
 * Fallback model returned by getProbableWebsite when no host fragment matches.
 */
fun getDefaultPlatform(): SiteModel = SiteModel(
    R.drawable.ic_google,
    googleTitle,
    googleWebsite
)

/**
 * Returns probable website based on url
 */
fun String.getProbableWebsite() = when {
    // Branches are checked top to bottom with case ignored, so the first hit wins. A Dailymotion
    // page whose query mentions vimeo.com is reported as Vimeo.
    this.contains("vimeo.com", true) -> {
        getPlatformVimeo()
    }
    this.contains("dailymotion.com", true) -> {
        getPlatformDailymotion()
    }
    this.contains("facebook.com", true) -> {
        getPlatformFacebook()
    }
    this.contains("instagram.com", true) -> {
        getPlatformInstagram()
    }
    this.contains("twitter.com", true) -> {
        getPlatformTwitter()
    }

    this.contains("chingari.io", true) -> {
        getPlatformChingari()
    }
    this.contains("likee.video", true) -> {
        getPlatformLikee()
    }
    // Matches any text containing the word, not only a host, so a search URL for whatsapp tips
    // maps here.
    this.contains("Whatsapp", true) -> {
        getPlatformWhatsapp()
    }
    else -> getDefaultPlatform()
}

fun String.getUrlFromText(): String {
    //  For Facebook
    var url = when {
        this.mightBeFacebook() && this.contains("www") -> {
            this.replace("www", "m")
        }
        else -> {
            this
        }
    }

    //  For Twitter
    url = when {
        this.mightBeTwitter() && this.contains("www") -> {
            url.replace("www", "mobile")
        }
        else -> {
            url
        }
    }

    //  Simple Web Check
    return when {
        // Patterns.WEB_URL must match the whole string, so text with spaces falls through to a
        // search.
        Patterns.WEB_URL.matcher(url).matches() -> {
            when {
                url.startsWith("http") -> {
                    url
                }
                else -> {
                    "http://${url}"
                }
            }
        }
        else -> {
            "https://google.com/search?q=${URLEncoder.encode(url, "UTF-8")}"
        }
    }
}
