package hu.drareto.myozekiandroid.workers.database

import android.content.Context
import java.io.FileNotFoundException
import java.io.IOException

abstract class FileDatabase<Entry>(
    private val context: Context,
    private val fileName: String,
    private val lock: Any
) {
    /**
     * Load entries from database file
     */
    fun load(): List<Entry> = deserializeEntries(read())

    /**
     * Append entries to database file
     */
    fun append(entries: List<Entry>) {
        write(entries, Context.MODE_APPEND)
    }

    /**
     * File content serializer
     */
    protected open fun serializeEntries(entries: List<Entry>) = entries
        .joinToString(separator = "") { entry -> serializeEntry(entry) + "\n" }

    abstract fun serializeEntry(entry: Entry): String

    /**
     * File content deserializer
     */
    protected open fun deserializeEntries(content: String) =
        content
            .split('\n')
            .mapNotNull { line -> deserializeEntry(line) }

    abstract fun deserializeEntry(line: String): Entry?

    /**
     * Reads file content from database file
     *
     * @return file content
     */
    @Suppress("SpellCheckingInspection") // Lock
    private fun read() = try {
        synchronized(this.lock) {
            this.context.openFileInput(this.fileName).use { inputStream ->
                inputStream.bufferedReader().readText()
            }
        }
    } catch (_: FileNotFoundException) {
        // Old database does not exist
        ""
    }

    /**
     * Write entries to database file
     */
    @Suppress("SpellCheckingInspection") // Lock
    protected fun write(entries: List<Entry>, mode: Int) {
        val content = serializeEntries(entries)
        try {
            synchronized(this.lock) {
                this.context.openFileOutput(
                    this.fileName,
                    mode
                ).use { outputStream -> outputStream.write(content.encodeToByteArray()) }
            }
        } catch (_: IOException) {}
    }
}
