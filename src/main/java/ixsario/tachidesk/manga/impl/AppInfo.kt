package ixsario.tachidesk.manga.impl

import java.util.Locale

/** What the host app tells of itself; sent with every cloud call. Null until the host sets it. */
object AppInfo {
    var appBuild: String? = null
    var appVersion: String? = null
    var deviceId: String? = null
    var bundleId: String? = null

    fun getLocale(): String = Locale.getDefault().toLanguageTag()
}
