/*
 * Holds one income or expense category with its display emoji and colour.
 */
package com.example.childmoney

data class Tag(
    val id: String = "",
    val type: Int = 0,        // 0=收入 1=支出
    val name: String = "",
    val icon: String = "💰",
    val color: String = "#6ED470"
)
