/*
 * Caches the Asia/Tehran ICU time zone in a file-private singleton, created on first access.
 */
package ir.galvinia.app

import android.icu.util.TimeZone

private object TimeZoneHolder {
    val tehran: TimeZone = TimeZone.getTimeZone("Asia/Tehran")
}
