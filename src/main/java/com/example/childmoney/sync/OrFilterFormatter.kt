package com.example.childmoney.sync

internal object OrFilterFormatter : (Pair<String, List<String>>) -> CharSequence {
    /**
     * Example: ("id", ["eq.5", "(1,2)"]) yields "id.eq.5,id(1,2)".
     */
    override fun invoke(pair: Pair<String, List<String>>): CharSequence {
        val column = pair.first
        // Parenthesised filters follow the column directly, others are joined with a dot
        return pair.second.joinToString(",") { f -> if (f.startsWith("(") && f.endsWith(")")) "$column$f" else "$column.$f" }
    }
}
