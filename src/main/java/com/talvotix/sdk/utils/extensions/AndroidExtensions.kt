/*
 * Extension helpers over Android framework types: reading asset text, package and launcher
 * queries, locale and display values, time conversions, view visibility, SharedPreferences editing
 * and delayed Handler posts. Each helper stands alone. Lookups that can fail log the error and
 * return null, false or an empty list instead of throwing, except versionName, which calls
 * getPackageInfo directly.
 */
package com.talvotix.sdk.utils.extensions

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Handler
import android.view.View
import androidx.core.os.HandlerCompat
import com.talvotix.sdk.R
import com.talvotix.sdk.utils.Logger
import java.util.Calendar
import java.util.Locale

/**
 * Returns the whole file as one String, or null after logging when opening or reading throws, and
 * use closes the reader.
 */
fun AssetManager.loadStringFromFile(fileName: String): String? {
    return try {
        this.open(fileName).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        Logger.logError("Can't load data from file: $fileName", e)
        null
    }
}

fun PackageManager.findLauncherActivities(packageName: String): List<ActivityInfo> {
    // With no launch intent the result is an empty list, otherwise it holds every activity that
    // resolves the launch intent.
    val launchIntent: Intent = this.getLaunchIntentForPackage(packageName) ?: return emptyList()
    val resolveInfoList = queryIntentActivities(launchIntent, 0)
    return resolveInfoList.map { it.activityInfo }
}

val Context.versionName: String
    get() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

val Context.locale: Locale?
    get() = resources.configuration.locales[0]
val Context.countryCode: String?
    get() {
        var countryCode = locale?.country
        // An absent locale or empty country falls back to "US".
        if (countryCode.isNullOrEmpty()) countryCode = Locale.US.country
        return countryCode
    }
val Context.languageWithRegion: String?
    get() {
        var languageWithRegion = locale?.toLanguageTag()
        // An absent locale or empty tag falls back to "en-US".
        if (languageWithRegion.isNullOrEmpty()) languageWithRegion = Locale.US.toLanguageTag()
        return languageWithRegion
    }
/**
 * The result is whatever the R.bool.isTablet resource resolves to for the current configuration.
 */
fun Context.isTablet(): Boolean = resources.getBoolean(R.bool.isTablet)
val Context.screenDensity: Int
    get() = resources.displayMetrics.densityDpi
fun Context.isAppInstalled(bundleId: String): Boolean {
    return try {
        // The returned info is ignored, because only whether the lookup throws matters here.
        packageManager.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        // App is not installed
        false
    } catch (e: Exception) {
        Logger.logError("Can't fetch package info for bundle=${bundleId}", e)
        false
    }
}

/**
 * Divides by 1000.0, so 1500L gives 1.5 seconds.
 */
val Long.toFloatingMillis: Double
    get() = this / 1000.0

fun getCurrentTimeIntervalMillis(): Double = System.currentTimeMillis().toFloatingMillis

fun getTimeZoneOffsetInSeconds(): Int {
    val currentTimeZone = Calendar.getInstance().timeZone
    // rawOffset excludes daylight saving, so a UTC+1 zone gives 3600 even in summer.
    val currentOffsetMillis = currentTimeZone.rawOffset
    return (currentOffsetMillis / 1000)
}


var View.isVisible: Boolean
    get() = this.visibility == View.VISIBLE
    set(value) {
        // false uses GONE, so the view also gives up its layout space.
        this.visibility = if (value) View.VISIBLE else View.GONE
    }
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    // apply saves asynchronously rather than blocking like commit.
    editor.apply()
}
/**
 * Returns the Runnable so the caller can pass it to removeCallbacks. When a token is given,
 * removeCallbacksAndMessages(token) can also cancel the post.
 */
fun Handler.postDelayed(delayInMillis: Long, token: Any? = null, action: () -> Unit) : Runnable {
    val r = Runnable { action() }
    if (token == null) {
        postDelayed(r, delayInMillis)
    }
    else {
        HandlerCompat.postDelayed(this, r, token, delayInMillis)
    }
    return r
}
