// Stand-in for AppLib's donation (billing) service, a separate module of the same maker that isn't
// available here: it answers unpaid and starts no purchase.
package pl.norlatra.applib.support

import android.app.Activity
import android.content.Context
import android.widget.Toast
import pl.norlatra.applib.R

object Supporter {
    /** Whether the user has donated. Only a test's own call sets it; the app never does. */
    @Volatile var donated = false

    fun hasDonated(context: Context): Boolean = donated

    /** Would start the donation purchase; the stand-in tells the user that none is available. */
    fun openDonate(activity: Activity) {
        Toast.makeText(activity, R.string.applib_support_message, Toast.LENGTH_LONG).show()
    }
}
