package hu.drareto.myozekiandroid.fragments

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.utils.AppConfig
import hu.drareto.myozekiandroid.viewmodels.MainActivityViewModel

/**
 * Tells why a page could not be loaded; retry repeats the last action, back to home loads the base URL.
 */
class ErrorFragment : Fragment(R.layout.fragment_error) {
    private val viewModel: MainActivityViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = requireArguments()
        view.findViewById<TextView>(R.id.error_details).text =
            Html.fromHtml(arguments.getString(ARG_DETAILS_HTML), Html.FROM_HTML_MODE_COMPACT)
        view.findViewById<View>(R.id.retry).setOnClickListener { viewModel.requestLastActionRetry() }
        val backToHome = view.findViewById<View>(R.id.back_to_home)
        backToHome.visibility = if (arguments.getBoolean(ARG_RETRY_ONLY)) View.GONE else View.VISIBLE
        backToHome.setOnClickListener {
            viewModel.requestWebViewLoadUrl(AppConfig.from(requireContext()).load().browserBaseUrl)
        }
    }

    companion object {
        private const val ARG_DETAILS_HTML = "detailsHtml"
        private const val ARG_RETRY_ONLY = "retryOnly"

        /**
         * With [retryOnly], as when there is no network, the home button is hidden.
         */
        fun newInstance(detailsHtml: String, retryOnly: Boolean = false) = ErrorFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_DETAILS_HTML, detailsHtml)
                putBoolean(ARG_RETRY_ONLY, retryOnly)
            }
        }
    }
}
