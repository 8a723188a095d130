/*
 * Holds app-wide values in a companion object, so every caller shares one copy: fixed URL parts,
 * page URLs and login value assigned at runtime, and navigation lists.
 */
package com.ralnerel.hybrid.classes

import androidx.lifecycle.MutableLiveData
import com.ralnerel.hybrid.models.Pillar

class Data {
    companion object {
        val baseUrl: String = "https://www.sportsapp.example/"
        val query: String = "?IosRemoveElements=true&isIosApp=false"
        val userAgentPlatform: String = "Android"
        var loginVal: String? = null
        var promosUrl: String = ""
        var depositUrl: String = ""
        var myBetsUrl: String = ""
        var inboxUrl: String = ""

        /**
         * Holds no value until first set, so observers see nothing before that.
         */
        var isLoggedIn: MutableLiveData<Boolean> = MutableLiveData()

        val topNavigationItems = arrayListOf<Pillar>()
        val leftNavigationItems =  arrayListOf<Pillar>()
        var leftNavigation = hashMapOf<String, ArrayList<Pillar>>()
        var activeColor: MutableLiveData<String> = MutableLiveData()
    }
}
