/*
 * Maps a tag name to a built-in drawable resource id, looking type 0 up in the income table and
 * any other type value in the expense table, with several names sharing one drawable.
 */
package com.example.childmoney

object IconUtils {

    fun getDrawableForTagName(name: String, type: Int): Int? {
        // type 0: 收益, type 1: 支出

        if (type == 0) {
            return when (name) {
                // --- 收益图标 ---
                "零花钱" -> R.drawable.ic_money_bag
                "任务奖励" -> R.drawable.ic_award
                "生日红包", "红包" -> R.drawable.ic_gift
                "家务奖励" -> R.drawable.ic_heart
                "理财利息", "理财本金" -> R.drawable.ic_chart

                "定期生活费" -> R.drawable.ic_money_bag
                "学习奖励" -> R.drawable.ic_award
                "考试奖励" -> R.drawable.ic_award
                "生活奖励" -> R.drawable.ic_heart
                "系统奖励" -> R.drawable.ic_award

                else -> null
            }
        } else {
            // Names must match exactly; a name not listed here, even if listed in the income
            // table, yields null so callers show the tag's emoji instead.
            return when (name) {
                // --- 支出图标 ---
                "兑现心愿" -> R.drawable.ic_heart
                "图书" -> R.drawable.ic_heart

                "书包", "文具" -> R.drawable.ic_pencil
                "游戏" -> R.drawable.ic_toy
                "糖果" -> R.drawable.ic_snack
                "心愿达成" -> R.drawable.ic_heart
                "理财申购" -> R.drawable.ic_chart

                else -> null
            }
        }
    }
}
