package hu.drareto.myozekiandroid.fragments.webviewjob

enum class WebViewJobType {
    ExecuteJS,
    UploadFiles
}
