package hu.drareto.myozekiandroid.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileManager {
    fun mkdir(dir: File) {
        if (!dir.mkdirs() && !dir.isDirectory) throw IOException("Could not create folder $dir.")
    }

    /**
     * Saves [stream] as [fileName] into the public Downloads folder and returns the file's content Uri.
     */
    fun saveFile(context: Context, stream: InputStream, fileName: String, mimeType: String? = null): Uri {
        // The same folder as getExternalStoragePublicDirectory(), under the root that FileProvider's external-path names
        val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        mkdir(dir)
        val file = File(dir, fileName)
        file.outputStream().use { stream.copyTo(it) }
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    fun copyContent(file: File, stream: OutputStream) {
        file.inputStream().use { it.copyTo(stream) }
    }
}
