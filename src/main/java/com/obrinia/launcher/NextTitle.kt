package com.obrinia.launcher

/**
 * Один тайтл для рядка "Watch Next".
 */
data class NextTitle(
    val id: Int,
    val name: String,
    val artwork: String,
    val positionMillis: Long,
    val durationMillis: Long,
    val finished: Boolean,
)
