package ru.obrizo.collector.update

/** Parsed + validated update manifest. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,     // absolute URL, already same-origin-checked
    val sha256: String,     // lowercase hex
    val size: Long,         // bytes
    val minVersionCode: Long, // below this -> update is REQUIRED
    val releaseNotes: String = "",
)
