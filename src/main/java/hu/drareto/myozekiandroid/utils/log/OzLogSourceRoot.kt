/*
 * Defines root log sources that each own a log file and let child sources feed into it through
 * references kept in OzSystemLogger.
 */
package hu.drareto.myozekiandroid.utils.log

import android.content.Context
import hu.drareto.myozekiandroid.utils.log.consumers.OzLogConsumerFile
import java.io.File

/**
 * A root log source: it has its own log file, and the sources that refer to it reach its consumers.
 */
abstract class OzLogSourceRoot(name: String) {
    val source: OzLogSource = OzLogSource.getOrCreate(name)

    /**
     * Gives the root its log file under the app's files folder; later calls keep the first one.
     */
    fun init(context: Context) = synchronized(this) {
        // Without this check registerConsumer would append a second file consumer, and each
        // message would be written twice.
        if (OzSystemLogger.getFileConsumer(source) != null) return
        val file = File(context.filesDir, "logs/${source.name}.log")
        OzSystemLogger.registerConsumer(source, OzLogConsumerFile(file))
    }

    /**
     * Makes a named source whose messages reach this root's consumers.
     */
    fun addReference(name: String): OzLogSource {
        val reference = OzLogSource.getOrCreate(name)
        OzSystemLogger.setReference(reference, source)
        return reference
    }

    companion object {
        /**
         * Built anew on each read; it lists the two root objects.
         */
        val all: List<OzLogSourceRoot> get() = listOf(OzLogSourceApp, OzLogSourceWeb)
    }
}
