package com.alrolio.nativecomponents.shareutils

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * A new file in the app's cache (the share/ folder that res/xml/share_paths.xml names), served to
 * other apps by the manifest's FileProvider.
 */
internal class TempSharableFile(context: Context) {

    val file: File = File.createTempFile("share_", ".jpg", File(context.cacheDir, "share").apply { mkdirs() })

    val shareUri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.shareutils.fileprovider", file)

    fun createWriteStream(): OutputStream = FileOutputStream(file)
}
