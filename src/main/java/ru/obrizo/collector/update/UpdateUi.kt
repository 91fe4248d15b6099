/*
 * Immutable update screen state, from which busy and banner flags are derived.
 */
package ru.obrizo.collector.update

data class UpdateUi(
    val enabled: Boolean = false,
    val currentVersion: String = "",
    val available: UpdateInfo? = null,
    val required: Boolean = false,
    val checking: Boolean = false,
    val checkedAt: Long? = null,
    val downloadPercent: Int? = null,   // non-null while downloading
    val installing: Boolean = false,
    val error: String? = null,
    val dismissedVersion: Long? = null,
) {
    val busy: Boolean get() = downloadPercent != null || installing
    /**
     * A required update shows even if dismissed; otherwise dismissal hides only that versionCode,
     * so a newer one shows again.
     */
    val showBanner: Boolean get() =
        available != null && (required || dismissedVersion != available.versionCode)
}
