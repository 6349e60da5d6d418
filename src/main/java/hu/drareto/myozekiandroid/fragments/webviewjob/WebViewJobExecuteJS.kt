package hu.drareto.myozekiandroid.fragments.webviewjob

class WebViewJobExecuteJS(val javascript: String) : WebViewJob(WebViewJobType.ExecuteJS)
