/*
 * Holds one recorded income or expense entry: amount, time in epoch milliseconds, tag name, note
 * and optional emoji.
 */
package com.example.childmoney

data class Transaction(
    val id: String = "",
    val type: Int = 0,        // 0=收入 1=支出
    val amount: Double = 0.0,
    val timestamp: Long = 0L,
    val tag: String = "",
    val note: String = "",
    val icon: String? = null
)
