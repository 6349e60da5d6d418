/*
 * Names the screens that navigationRequest can ask MainActivity to show.
 */
package hu.drareto.myozekiandroid.viewmodels.data

/**
 * The screens of MainActivity.
 */
enum class MyDestination {
    WebViewFragment,
    ErrorFragment,
    LoadingFragment,
    LogViewFragment,
    Unknown
}
