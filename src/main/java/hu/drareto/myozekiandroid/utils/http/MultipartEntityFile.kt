/*
 * A multipart part whose body is a file's contents, copied straight into the request stream
 * through FileManager.copyContent.
 */
package hu.drareto.myozekiandroid.utils.http

import hu.drareto.myozekiandroid.utils.FileManager
import java.io.File
import java.io.OutputStream

class MultipartEntityFile(
    val file: File
): MultipartEntity() {

    override fun write(stream: OutputStream) {
        FileManager.copyContent(file, stream)
    }

}
