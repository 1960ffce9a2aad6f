/*
 * Holds id, name and poster URL for one home-screen row title.
 */
package com.obrinia.launcher

data class RowTitle(
    val id: Int,
    val name: String,
    val artwork: String,
)
