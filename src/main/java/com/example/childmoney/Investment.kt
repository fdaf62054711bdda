/*
 * Holds one user's investment in a product: amount, start and end times, status and the rate
 * agreed at signing.
 */
package com.example.childmoney

data class Investment(
    val id: String = "",
    val userId: String = "",
    val productId: String = "", // 记录是哪个理财产品
    val productName: String = "", // 方便显示列表
    val amount: Double = 0.0,
    val startTime: Long = 0,
    val endTime: Long = 0,
    val status: Int = 0,
    val rate: Double = 0.0 // 记录签约时的利率 (%)
)
