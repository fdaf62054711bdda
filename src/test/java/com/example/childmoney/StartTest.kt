/*
 * Checks that MainActivity, launched with tokens but no owner_user_id, starts LoginActivity and
 * finishes, and that the login screen then stays open, starts nothing, shows its WeChat button and
 * leaves the agreement box unticked.
 */
package com.example.childmoney

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutSavedOwnerTheLauncherOpensLoginAndItStays() {
        // Tokens but no owner, as WXEntryActivity leaves a new account that left role selection.
        RuntimeEnvironment.getApplication().getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE).edit()
            .clear().putString("access_token", "token").putString("refresh_token", "refresh").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Read from main's own shadow, so the intent is the one MainActivity started.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(main.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertFalse(login.isFinishing)
        // Nothing is started because there is no saved owner that would make login skip ahead.
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(View.VISIBLE, login.findViewById<Button>(R.id.btnWechatLogin).visibility)
        assertEquals(false, login.findViewById<CheckBox>(R.id.cbAgreement).isChecked)
    }
}
