/*
 * Asks the user to confirm deleting an item in a dialog that cannot be cancelled. Yes passes
 * existingFile, which may be null, to onResult and then closes. No closes without calling
 * onResult.
 */
package com.fast.easy.videodownloader.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.fast.easy.videodownloader.R
import com.fast.easy.videodownloader.data.videoplayer.PlayerModel
import com.fast.easy.videodownloader.databinding.SimpleDialogBinding
import com.fast.easy.videodownloader.utils.MyFileUtils

class DeleteDialog(
    context: Context,
    private val existingFile: PlayerModel? = null,
    private val newUri: Uri? = null,
    private val onResult: ((PlayerModel?) -> Unit)
) :
    Dialog(context) {
    private lateinit var binding: SimpleDialogBinding
    private var fileUtils: MyFileUtils? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDialog()
    }

    private fun initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = SimpleDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // window is non-null once the content view has been set. The transparent decor lets the
        // layout's own background show, and the window fills the width while its height wraps the
        // content.
        window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
        )
        // The back button and outside taps do nothing, so only Yes or No can close the dialog.
        setCancelable(false)
        fileUtils = MyFileUtils(context)
        binding.tvHeading.text = context.getString(R.string.do_you_want_to_delete_this_item)

        binding.btnYes.setOnClickListener {
            // onResult runs before dismiss, so the caller acts while the dialog is still on
            // screen.
            onResult.invoke(existingFile)
            dismiss()
        }
        binding.btnNo.setOnClickListener {
            dismiss()
        }
    }

    override fun dismiss() {
        // Calling dismiss on a dialog that is not showing does nothing, so Yes followed by a
        // second dismiss is harmless.
        if (this.isShowing) {
            super.dismiss()
        }
    }
}
