/*
 * Base for one multipart part: its own headers plus writing its body bytes.
 */
package hu.drareto.myozekiandroid.utils.http

import java.io.OutputStream

abstract class MultipartEntity {

    val requestHeaders = mutableMapOf<String, String>()

    abstract fun write(stream: OutputStream)

}
