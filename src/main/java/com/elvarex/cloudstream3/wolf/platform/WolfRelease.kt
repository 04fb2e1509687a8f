package com.elvarex.cloudstream3.wolf.platform

/** بيانات إصدار التحديث. */
data class WolfRelease(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val sha256: String?,
    val sizeBytes: Long?,
    val notesAr: String,
    val notesEn: String,
    val required: Boolean,
)
