package com.brivavan.live.football.tv.utils.interfaces

/** What AdsManager reports: a load result ("success" or another word) and a closed ad. */
interface AdCallbacks {
    fun onAdStatus(value: String) {}
    fun onLoadResult(result: String) {}
    fun onAdClosed() {}
    fun onPendingNavigate() {}
}
