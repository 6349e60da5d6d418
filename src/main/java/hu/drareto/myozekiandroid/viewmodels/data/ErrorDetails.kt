package hu.drareto.myozekiandroid.viewmodels.data

/**
 * A web view load error: the WebViewClient error code and a description in HTML.
 */
data class ErrorDetails(val code: Int, val detailsHtml: String)
