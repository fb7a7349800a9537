/*
 * Sets both the JVM default locale and this context's resource configuration to the locale parsed
 * from a BCP 47 language tag, so later resource lookups use it.
 */
package com.talvotix.android.plugin.utils

import android.content.Context
import java.util.Locale

fun Context.updateCurrentLocale(languageTag: String) {
    val newLocale = Locale.forLanguageTag(languageTag)
    Locale.setDefault(newLocale)

    var config = this.resources.configuration
    config.setLocale(newLocale)
    createConfigurationContext(config)
    this.resources.updateConfiguration(config, this.resources.displayMetrics)
}
