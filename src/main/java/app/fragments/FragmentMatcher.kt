package app.fragments

import androidx.fragment.app.Fragment

/**
 * Various components ([android.app.Activity], [androidx.fragment.app.Fragment], Views etc.) might want
 * to match against [androidx.fragment.app.Fragment]s. [FragmentMatcher]
 * provides a consistent way to match against [androidx.fragment.app.Fragment]s.
 */
interface FragmentMatcher {
    /**
     * Returns true when the given fragment matches this matcher's criteria.
     */
    fun matchesFragment(other: Fragment): Boolean
}
