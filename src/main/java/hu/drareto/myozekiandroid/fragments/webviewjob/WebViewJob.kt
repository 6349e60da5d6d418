package hu.drareto.myozekiandroid.fragments.webviewjob

/**
 * Work that waits for the web view: a loaded page or its next file chooser.
 */
abstract class WebViewJob(val type: WebViewJobType)
