package hu.drareto.myozekiandroid.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.utils.log.OzLogSourceRoot

/**
 * The log viewer: a tab for each root log source.
 */
class LogViewFragment : Fragment(R.layout.fragment_logview) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabs = view.findViewById<TabLayout>(R.id.log_tab)
        OzLogSourceRoot.all.forEach { tabs.addTab(tabs.newTab().setText(it.source.name)) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.text.toString())
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        if (savedInstanceState == null) showTab(OzLogSourceRoot.all.first().source.name)
    }

    private fun showTab(rootSourceName: String) {
        childFragmentManager.beginTransaction()
            .replace(R.id.log_view, LogViewTabItemFragment.newInstance(rootSourceName))
            .commit()
    }
}
