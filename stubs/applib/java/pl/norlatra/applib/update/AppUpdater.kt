// Stand-in for AppLib's store update check, a separate module of the same maker that isn't
// available here: there is no store to ask, so it never finds an update.
package pl.norlatra.applib.update

import android.app.Activity

class AppUpdater(private val activity: Activity) {
    /** Asks the store for an update; the stand-in finds none. */
    fun check() {}

    /** Resumes an update left in progress; the stand-in has none. */
    fun resume() {}
}
