/*
 * Shows a non-cancelable progress dialog that counts down 3s, 2s, 1s on the main looper and
 * dismisses itself about three seconds after it appears. Showing posts the first tick, each tick
 * reposts itself one second later until the counter list is empty, and dismissal cancels pending
 * ticks and notifies the caller's listener.
 */
package com.fast.easy.videodownloader.ads

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import androidx.fragment.app.FragmentActivity
import com.fast.easy.videodownloader.R

class AdLoadingDialog(activity: FragmentActivity) : ProgressDialog(activity, R.style.Base_ThemeOverlay_AppCompat_Dialog) {
  /**
   * Tags every tick message so the dismiss handler can drop all pending ticks with one call.
   */
  private val MESSAGE_WHAT = 990111
  private var listener: DialogInterface.OnDismissListener? = null

  private fun obtainMessage(handler: Handler, runnable: Runnable): Message {
    val message = Message.obtain(handler, runnable)
    message.what = MESSAGE_WHAT
    return message
  }

  fun setDismissListener(listener: DialogInterface.OnDismissListener?) {
    this.listener = listener
  }

  init {
    val timeCounter = mutableListOf(3, 2, 1)
    val handler = Handler(activity.mainLooper)
    setTitle("Loading Ad ...")
    setMessage("3s")
    setCancelable(false)
    setCanceledOnTouchOutside(false)

    // Counts down once per second, then dismisses the dialog
    val runnable: Runnable = object : Runnable {
      override fun run() {
        if (timeCounter.isNotEmpty()) {
          setMessage("${timeCounter.removeFirst()}s")
          val message = obtainMessage(handler, this)
          handler.sendMessageDelayed(message, 1000)
        } else {
          dismiss()
        }
      }
    }

    setOnShowListener {
      handler.sendMessage(obtainMessage(handler, runnable))
    }
    setOnDismissListener {
      handler.removeMessages(MESSAGE_WHAT)
      listener?.onDismiss(it)
      // Clearing it means a later dismissal does not notify the same listener again.
      listener = null
    }
  }
}
