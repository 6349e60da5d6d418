package hu.drareto.myozekiandroid.utils.log

/**
 * Root source of the web view's and the HTTP client's messages.
 */
object OzLogSourceWeb : OzLogSourceRoot("Web")
