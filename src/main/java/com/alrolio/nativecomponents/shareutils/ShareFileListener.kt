package com.alrolio.nativecomponents.shareutils

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise

/**
 * Waits for the chooser's result, the one with request code shareCode: the shared file is no
 * longer needed then, and the share is done.
 */
internal class ShareFileListener(
    private val shareCode: Int,
    private val module: ShareUtilsModule,
    private val file: TempSharableFile,
    private val promise: Promise?
) : BaseActivityEventListener() {

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != shareCode) return
        file.file.delete()
        module.removeActivityEventListener(this)
        promise?.resolve(null)
    }
}
