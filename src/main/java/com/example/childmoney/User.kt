package com.example.childmoney

/**
 * A family member as the screens show it; built from UserEntity. Every field has a default.
 */
data class User(
    val id: String = "",
    val name: String = "",
    val gender: Int = 0,              // 0=男孩 1=女孩
    val age: Int = 0,
    val regularAmount: Double = 0.0,  // 定期生活费金额
    val regularFrequency: Int = 0,    // 0=每天 1=每周 2=每月
    val role: String = "child",
    val familyId: String? = null,
    val invitationCode: String? = null
)
