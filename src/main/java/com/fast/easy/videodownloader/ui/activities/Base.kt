/*
 * Shared activity base that wires Koin view models, a preferences wrapper and helpers for rating,
 * sharing and deleting videos. sharedPreferences is assigned only in onCreate, so the preference
 * helpers work only after it. The rate dialog reports presses through rateUsInterface. Deletion
 * takes one of two routes: on Android 11 and up the user picks the file in the system picker and
 * deleteLauncher receives it; below that a DeleteDialog opens at once. Both routes reload the
 * video list through filesViewModel.
 */
package com.fast.easy.videodownloader.ui.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.database.DatabaseViewModel
import com.fast.easy.videodownloader.data.tabs.HomeOptionsViewModel
import com.fast.easy.videodownloader.data.videoplayer.FilesViewModel
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import com.fast.easy.videodownloader.data.whatsapp.WhatsappViewModel
import com.fast.easy.videodownloader.ui.dialogs.DeleteDialog
import com.fast.easy.videodownloader.ui.dialogs.RateUsDialog
import com.fast.easy.videodownloader.utils.getUriPath
import com.fast.easy.videodownloader.utils.goToFeedback
import com.fast.easy.videodownloader.utils.launchMarket
import com.fast.easy.videodownloader.utils.showToast
import com.fast.easy.videodownloader.utils.MySharedPreferences
import org.koin.androidx.viewmodel.ext.android.viewModel

open class Base : AppCompatActivity() {

    /**
     * Calling any get/set helper before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: MySharedPreferences
    /**
     * Replaced on each rateUsNow call, so the callbacks dismiss the dialog shown most recently.
     */
    lateinit var rateUsDialog: RateUsDialog
    val homeOptionsViewModel: HomeOptionsViewModel by viewModel()
    val databaseViewModel: DatabaseViewModel by viewModel()
    internal val filesViewModel: FilesViewModel by viewModel()
    val whatsappViewModel: WhatsappViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = MySharedPreferences(this)
    }

    /* Methods for easy data set and get into shared preferences....*/
    fun getHomePage() = sharedPreferences.getHomepage()

    fun setHomePage(newPage: String) {
        sharedPreferences.setHomepage(newPage)
    }
    fun setSocialMediaDialog(isShow:Boolean) =
        sharedPreferences.setSocialMediaDialog(isShow)

    fun getSocialMedia() =
        sharedPreferences.getSocialMediaDialog()

    fun setDownloadWithWifi(status: Boolean) =
        sharedPreferences.setDownloadWithWifi(status)

    fun setAlreadyRated() = sharedPreferences.setAlreadyRated()
    fun getAlreadyRated() = sharedPreferences.getAlreadyRated()

    private val rateUsInterface = object : RateUsDialog.IRateUs {
        // With isExit every activity in the task is finished; otherwise a rating of exactly 5
        // opens the store and records the app as rated, and any other rating goes to feedback.
        // finishApp is not read here.
        override fun dialogYesClicked(rating: Int, isExit: Boolean, finishApp: Boolean) {
            if (isExit) {
                finishAffinity()
            } else {
                if (rating == 5) {
                    launchMarket()
                    setAlreadyRated()
                } else {
                    goToFeedback()
                }
            }
        }

        // In exit mode this only dismisses; otherwise finishApp decides, e.g. isExit=false with
        // finishApp=true closes the whole task.
        override fun dialogNoClicked(isExit: Boolean, finishApp: Boolean) {
            if (isExit) {
                rateUsDialog.dismiss()
            } else {
                if (finishApp) finishAffinity()
                else rateUsDialog.dismiss()
            }
        }
    }

    fun rateUsNow(isExit: Boolean = false, finishApp: Boolean = false) {
        rateUsDialog = RateUsDialog(this@Base, rateUsInterface, isExit, finishApp)
        rateUsDialog.show()
    }

    fun shareApp() {
        // Any exception while building or launching the chooser is caught and ignored, so no
        // failure reaches the caller.
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                resources.getString(R.string.app_name)
            )
            var shareMessage = "\n"
            shareMessage =
                """
                ${shareMessage}Hi! I Just checked this app in play store, You must try it out:

https://play.google.com/store/apps/details?id=com.fast.easy.videodownloader
                """.trimIndent()

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    resources.getString(R.string.share_title)
                )
            )
        } catch (e: Exception) {
        }
    }

    fun deleteFileNow(playerModel: PlayerModel) {
        // On API 30 and up the file is chosen through ACTION_OPEN_DOCUMENT, starting at the
        // video's URI from getUriPath and limited to video types; the toast tells the user to pick
        // it.
        if (androidVersionIs11OrAbove()) {
            showToast(this@Base, R.string.select_a_file_to_delete)
            val metaIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            metaIntent.setDataAndType(getUriPath(playerModel.uri), "video/*")
            metaIntent.addCategory(Intent.CATEGORY_OPENABLE)
            deleteLauncher.launch(metaIntent)
        } else {
            // The dialog's callback reloads the video list through getVideos with an empty result
            // handler.
            val deleteDialog = DeleteDialog(this@Base, playerModel) {
                filesViewModel.getVideos(this@Base) {
                    // empty result
                }
                if (it != null) {
                    filesViewModel.getVideos(this@Base) {
                        // empty result
                    }
                }
            }
            deleteDialog.show()
        }
    }

    /**
     * Build.VERSION_CODES.R is API level 30, Android 11.
     */
    private fun androidVersionIs11OrAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    fun playVideoAfterAd(
            onResult: () -> Unit
    ) {
        // The stored ad value is updated before onResult runs, so it changes even if onResult
        // throws.
        sharedPreferences.updateHomeOptionsAdValue()
        onResult()
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. A cancelled pick or a result with no URI does nothing.
     */
    private val deleteLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == RESULT_OK) {
            it.data?.data?.also { newUri ->
                val deleteDialog = DeleteDialog(context = this, newUri = newUri) {
                    filesViewModel.getVideos(this) {
                        // empty result
                    }
                }
                deleteDialog.show()
            }
        }
    }

    /**
     * Function object with the same steps as playVideoAfterAd: update the ad value, then run
     * onResult.
     */
    private class PlayVideoAfterAdAction(private val base: Base, private val onResult: () -> Unit) : () -> Unit {
        override fun invoke() {
            base.sharedPreferences.updateHomeOptionsAdValue()
            onResult()
        }
    }

    /**
     * Function object that only runs onResult and leaves preferences untouched.
     */
    private class PlayVideoAction(private val onResult: () -> Unit) : () -> Unit {
        override fun invoke() {
            onResult()
        }
    }
}
