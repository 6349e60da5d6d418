package hu.drareto.myozekiandroid.utils.log

/**
 * Root source of the app's own messages.
 */
object OzLogSourceApp : OzLogSourceRoot("App")
