package com.example.childmoney

/**
 * Every field has a default, so the class also gets a no-argument constructor.
 */
data class InvestmentProduct(
    val id: String = "", // 产品 ID
    val userId: String = "", // 用户 ID
    val name: String = "", // 产品名称
    val duration: Int = 0, // 持有时长
    val unit: Int = 0, // 周期单位：0=天, 1=周, 2=月, 3=年
    val rate: Double = 0.0 // 年化收益率 %
)
