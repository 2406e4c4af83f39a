package com.brivavan.live.football.tv.adsData

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import adnetwork.InterstitialAd
import com.brivavan.live.football.tv.utils.interfaces.AdCallbacks

/**
 * Loads and shows the ad of the provider the feed sets for a location. Load results go to both
 * result callbacks ("success" or "failed"); a shown ad, or a show with nothing loaded, ends in both
 * close callbacks.
 */
class AdsManager(context: Context, private val activity: FragmentActivity, private val callbacks: AdCallbacks) {

    private val loaded = mutableMapOf<String, InterstitialAd>()

    /** The provider that [ads] sets for [location], "none" when absent. */
    fun getAdProvider(ads: Map<String, String>, location: String): String = ads[location] ?: "none"

    fun findProviderName(ads: Map<String, String>, location: String): String = getAdProvider(ads, location)

    /** Loads [provider]'s ad for [location]; "none" loads nothing and reports nothing. */
    fun loadAd(provider: String, location: String, first: ViewGroup?, second: ViewGroup?, holder: View?, banner: View?) {
        if (provider.equals("none", true)) return
        val ad = InterstitialAd(provider)
        ad.load { ok ->
            if (ok) loaded[provider] = ad
            val result = if (ok) "success" else "failed"
            callbacks.onAdStatus(result)
            callbacks.onLoadResult(result)
        }
    }

    /** Loads like [loadAd]; startapp shows its ad as soon as it is loaded. */
    fun showAd(provider: String, location: String, first: Any?, second: Any?, holder: Any?, banner: Any?) {
        loadAd(provider, location, null, null, null, null)
        if (provider.startsWith("startapp", true)) showAd(provider)
    }

    /** Shows [provider]'s loaded ad once. */
    fun showAd(provider: String) {
        val ad = loaded.remove(provider)
        if (ad == null) closed() else ad.show(activity) { closed() }
    }

    fun loadAd(provider: String) = showAd(provider)

    private fun closed() {
        callbacks.onAdClosed()
        callbacks.onPendingNavigate()
    }
}
