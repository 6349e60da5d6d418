package hu.drareto.myozekiandroid.fragments

import androidx.fragment.app.Fragment
import hu.drareto.myozekiandroid.R

/**
 * Shown while the app's configuration is downloaded.
 */
class LoadingFragment : Fragment(R.layout.fragment_loading)
