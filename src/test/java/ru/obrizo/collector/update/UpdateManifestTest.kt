/*
 * Checks UpdateManifest.parse and its version rules. Each manifest is built from one valid base
 * with a single field changed.
 */
package ru.obrizo.collector.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateManifestTest {
    private val url = "https://upd.example.test/collector/manifest.json"
    /**
     * 64 hex characters, the length of a SHA-256 digest.
     */
    private val sha = "ab".repeat(32)

    private fun parse(vararg change: Pair<String, Any>): UpdateInfo {
        // Adding pairs to the map replaces the base value of any key that is passed.
        val o = JSONObject(
            mapOf(
                "version_code" to 42, "version_name" to "1.4.2", "apk" to "app-42.apk",
                "sha256" to sha.uppercase(), "size" to 1000, "min_version_code" to 40,
            ) + change,
        )
        return UpdateManifest.parse(o.toString(), url)
    }

    private fun refused(vararg change: Pair<String, Any>) {
        assertThrows(IllegalArgumentException::class.java) { parse(*change) }
    }

    @Test fun validManifestResolvesApkBesideItAndLowercasesSha() {
        val info = parse()
        // The relative apk name resolves against the manifest URL's directory.
        assertEquals("https://upd.example.test/collector/app-42.apk", info.apkUrl)
        assertEquals(sha, info.sha256)
        assertEquals(1000L, info.size)
    }

    @Test fun newerAndRequiredFollowVersionCodes() {
        val info = parse()
        assertTrue(UpdateManifest.isNewer(info, 41))
        assertFalse(UpdateManifest.isNewer(info, 42))
        // An update is required when the installed code is below min_version_code 40: 39 is below
        // it, 40 is not.
        assertTrue(UpdateManifest.isRequired(info, 39))
        assertFalse(UpdateManifest.isRequired(info, 40))
    }

    @Test fun apkOffTheManifestOriginIsRefused() {
        // The apk must share the manifest's scheme, host and port. A different host, http, or port
        // 8443 is each refused.
        refused("apk" to "https://other.example.test/app.apk")
        refused("apk" to "http://upd.example.test/app.apk")
        refused("apk" to "https://upd.example.test:8443/app.apk")
    }

    @Test fun badShaIsRefused() {
        // First 63 characters, then 64 characters that include a non-hex g.
        refused("sha256" to sha.drop(1))
        refused("sha256" to "g" + sha.drop(1))
    }

    @Test fun sizeOutsideBoundsIsRefused() {
        refused("size" to 0)
        // The size must be above 0 and at most MAX_APK_SIZE.
        refused("size" to UpdateManifest.MAX_APK_SIZE + 1)
    }

    @Test fun nonPositiveVersionCodeIsRefused() {
        refused("version_code" to 0)
    }
}
