/*
 * Serves a fixed list of fragments to a ViewPager by position, so the pager has exactly as many
 * pages as the list and in its order; a position outside the list throws.
 */
package jp.co.quavotra.ciseair

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Only the shown page is resumed, so each fragment's onResume means "this page is now shown".
 */
class ViewPagerAdapter(fragmentManager: FragmentManager, private val fragmentList: List<Fragment>) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size
}
