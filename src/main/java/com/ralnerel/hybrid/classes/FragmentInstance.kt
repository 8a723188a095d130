/*
 * Swaps whatever fragment fills nav_host_fragment for the given one.
 */
package com.ralnerel.hybrid.classes

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ralnerel.hybrid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FragmentInstance {
    fun loadFragment(tag: String, fragment: Fragment, fragmentActivity: FragmentActivity) {
            // Runs on the main dispatcher so any thread may call this; the tag allows later lookup
            // by findFragmentByTag.
            GlobalScope.launch (Dispatchers.Main) {
                val transaction = fragmentActivity.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.nav_host_fragment, fragment, tag)
                transaction.commit()
            }
    }
}
