// Stand-in for AppLib's ad service, a separate module of the same maker that isn't available here:
// it fetches nothing and shows no ad.
package pl.norlatra.applib.ads

import android.view.ViewGroup

/** Where the ads come from: a house-ad feed and the banner's ad unit. */
data class AdsConfig(val feedUrl: String, val bannerId: String)

/** Shows ads in a container; this stand-in leaves it empty. */
class AdsManager internal constructor() {
    fun attach(container: ViewGroup) {
        container.removeAllViews()
    }

    fun destroy() {}
}

object Ads {
    fun create(config: AdsConfig): AdsManager = AdsManager()
}
