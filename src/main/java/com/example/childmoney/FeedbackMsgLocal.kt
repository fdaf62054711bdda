/*
 * Holds one feedback message's text, its images string and whether the current user sent it.
 */
package com.example.childmoney

data class FeedbackMsgLocal(
    val content: String = "",
    val images: String = "",
    val isMe: Boolean = false
)
