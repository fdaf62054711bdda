/*
 * Plain record of a user's goal with its target amount, type, status, completion time, description
 * and icon.
 */
package com.example.childmoney

data class Goal(
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val targetAmount: Double = 0.0,
    val type: Int = 0,
    val status: Int = 0,
    val completedAt: Long = 0,
    val description: String = "",
    val icon: String = "🎯"
)
