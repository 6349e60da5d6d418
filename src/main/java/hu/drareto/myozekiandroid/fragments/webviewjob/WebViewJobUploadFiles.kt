package hu.drareto.myozekiandroid.fragments.webviewjob

import android.net.Uri

class WebViewJobUploadFiles(val filePaths: List<Uri>) : WebViewJob(WebViewJobType.UploadFiles)
