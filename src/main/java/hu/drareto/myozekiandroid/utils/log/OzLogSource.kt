/*
 * Keeps one instance per name, so sources with the same name are the same object and work as map
 * keys in OzSystemLogger.
 */
package hu.drareto.myozekiandroid.utils.log

/**
 * A named origin of log messages; one instance a name.
 */
class OzLogSource private constructor(val name: String) {
    override fun toString() = name

    companion object {
        private val sources = mutableMapOf<String, OzLogSource>()

        fun getOrCreate(name: String): OzLogSource = synchronized(sources) {
            sources.getOrPut(name) { OzLogSource(name) }
        }
    }
}
