package com.example.childmoney

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn test -Dtest=StartApp): boots the app from its manifest under
 * Robolectric with the stand-ins running, follows the launcher to the screen it opens, and saves
 * that screen as target/start.png. -Dstart.owner=true saves a parent and a child first;
 * -Dstart.server=URL uses stand-ins started as their own process, so that two runs share them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = TestEnv.reset()
        System.getProperty("start.server")?.let { server ->
            app.getSharedPreferences(ServerConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ServerConfig.KEY_BASE_URL, server).commit()
        }
        if (System.getProperty("start.owner") == "true") TestEnv.saveParentAndChild()
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        if (activity.isFinishing && next != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, next).setup().get()
        }
        TestEnv.waitFor(2000) { false }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shown; picture saved as ${file.absolutePath}")
    }
}
