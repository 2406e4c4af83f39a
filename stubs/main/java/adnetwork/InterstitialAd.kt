// Stand-in for the ad networks behind AdsManager (AdMob, Facebook, StartApp...), which are not
// served here: every load succeeds, and the interstitial is a dialog naming its provider that
// reports closed when dismissed.
package adnetwork

import android.app.Activity
import android.app.AlertDialog

class InterstitialAd(private val provider: String) {
    fun load(onResult: (Boolean) -> Unit) = onResult(true)

    fun show(activity: Activity, onClosed: () -> Unit) {
        AlertDialog.Builder(activity).setMessage("Ad: $provider").setPositiveButton("Close", null)
            .setOnDismissListener { onClosed() }.show()
    }
}
