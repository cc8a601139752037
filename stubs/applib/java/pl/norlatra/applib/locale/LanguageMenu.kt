// Part of the replacement for AppLib, a separate module of the same maker that isn't available here.
package pl.norlatra.applib.locale

import android.content.Context
import android.widget.Button
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import pl.norlatra.applib.R

/**
 * The app's language picker: the button shows the current language, and a tap offers the system
 * default and the languages that the app's res/xml/locales_config.xml lists.
 */
object LanguageMenu {
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    fun attach(button: Button) {
        showCurrent(button)
        button.setOnClickListener {
            val tags = listOf("") + appLanguages(button.context)
            val popup = PopupMenu(button.context, button)
            tags.forEachIndexed { i, tag ->
                val title = if (tag.isEmpty()) button.context.getString(R.string.applib_language_system)
                    else Locale.forLanguageTag(tag).let { it.getDisplayName(it) }
                popup.menu.add(0, i, i, title)
            }
            popup.setOnMenuItemClickListener { item ->
                // An empty list returns the app to the system's language.
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags[item.itemId]))
                showCurrent(button)
                true
            }
            popup.show()
        }
    }

    private fun showCurrent(button: Button) {
        val locale = AppCompatDelegate.getApplicationLocales()[0] ?: Locale.getDefault()
        button.text = locale.language.uppercase(Locale.ROOT)
    }

    private fun appLanguages(context: Context): List<String> {
        val id = context.resources.getIdentifier("locales_config", "xml", context.packageName)
        if (id == 0) return emptyList()
        val tags = ArrayList<String>()
        context.resources.getXml(id).use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "locale") {
                    parser.getAttributeValue(ANDROID_NS, "name")?.let(tags::add)
                }
            }
        }
        return tags
    }
}
