package com.talbevex.mobile

/** Une mise à jour disponible. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val date: String
)
