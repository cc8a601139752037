// Part of the replacement for AppLib, a separate module of the same maker that isn't available here.
package pl.norlatra.applib.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pl.norlatra.applib.R

/** A dismissible notice listing what the device lacks; a dismissal stays stored under its key. */
object CompatibilityCard {
    private const val PREFS = "applib_compat"

    fun show(container: ViewGroup, labels: List<String>, prefKey: String) {
        val prefs = container.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        container.removeAllViews()
        if (labels.isEmpty() || prefs.getBoolean(prefKey, false)) {
            container.visibility = View.GONE
            return
        }
        val card = LayoutInflater.from(container.context)
            .inflate(R.layout.view_compatibility_card, container, false)
        card.findViewById<TextView>(R.id.compatItems).text = labels.joinToString("\n") { "• $it" }
        card.findViewById<View>(R.id.compatClose).setOnClickListener {
            prefs.edit().putBoolean(prefKey, true).apply()
            container.visibility = View.GONE
        }
        container.addView(card)
        container.visibility = View.VISIBLE
    }
}
