/*
 * Turns a JSON update manifest into a checked UpdateInfo and compares it with an installed version
 * code; the "apk" value is resolved against the manifest URL, so relative paths work.
 */
package ru.obrizo.collector.update

import java.net.URI

import org.json.JSONObject

object UpdateManifest {
    const val MAX_APK_SIZE: Long = 300L * 1024 * 1024  // upper bound for the declared APK size
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /** Parse manifest JSON; throws IllegalArgumentException on an invalid field value. */
    fun parse(json: String, manifestUrl: String): UpdateInfo {
        val o = JSONObject(json)
        val base = URI(manifestUrl)
        val apk = base.resolve(o.getString("apk"))
        // Ports compare as written, so if only one URL states the default port (e.g. 443 versus
        // the unstated -1) the APK is refused.
        if (apk.scheme != base.scheme || apk.host != base.host || apk.port != base.port)
            throw IllegalArgumentException("apk must be on the manifest host")
        // Lowercasing first lets uppercase hex pass the lowercase-only pattern.
        val sha = o.getString("sha256").lowercase()
        if (!SHA256.matches(sha)) throw IllegalArgumentException("bad sha256")
        val size = o.getLong("size")
        if (size !in 1..MAX_APK_SIZE) throw IllegalArgumentException("bad size")
        val vc = o.getLong("version_code")
        if (vc <= 0) throw IllegalArgumentException("bad version_code")
        return UpdateInfo(
            versionCode = vc,
            versionName = o.getString("version_name"),
            apkUrl = apk.toString(),
            sha256 = sha,
            size = size,
            minVersionCode = o.optLong("min_version_code", 0),
            releaseNotes = o.optString("release_notes"),
        )
    }

    fun isNewer(info: UpdateInfo, currentVersionCode: Long) = info.versionCode > currentVersionCode
    /**
     * A missing min_version_code parses as 0, so no positive current version is ever required to
     * update.
     */
    fun isRequired(info: UpdateInfo, currentVersionCode: Long) = currentVersionCode < info.minVersionCode
}
