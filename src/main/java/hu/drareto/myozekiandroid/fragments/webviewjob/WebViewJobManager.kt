package hu.drareto.myozekiandroid.fragments.webviewjob

/**
 * Holds at most one pending job of each type; a new one replaces the old.
 */
class WebViewJobManager {
    private val jobs = mutableMapOf<WebViewJobType, WebViewJob>()

    fun add(job: WebViewJob) {
        jobs[job.type] = job
    }

    fun has(type: WebViewJobType) = type in jobs

    fun remove(type: WebViewJobType) = jobs.remove(type)

    fun removeAll() = jobs.clear()
}
