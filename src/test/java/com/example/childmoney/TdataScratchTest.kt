package com.example.childmoney

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TdataScratchTest {
    @Test
    fun race() {
        repeat(5) { n ->
            TestEnv.reset()
            val child = TestEnv.saveParentAndChild(family = "scratch-$n")
            val helper = DatabaseHelper(RuntimeEnvironment.getApplication())
            helper.addInvestmentProduct(child, "p", 30, 0, 3.65)
            val p = helper.getInvestmentProducts(child).single()
            val now = System.currentTimeMillis()
            helper.addInvestment(child, p.id, 1000.0, now - 31 * 86400000L, now - 86400000L)
            helper.processInvestments(child)
            TestEnv.waitFor(3000) { false }
            helper.processInvestments(child)
            TestEnv.waitFor(1000) { false }
            val principal = helper.getTransactions(child).count { it.tag == "理财本金" }
            println("SCRATCH run $n: principal payouts = $principal, active = ${helper.getActiveInvestments(child).size}")
        }
    }
}
