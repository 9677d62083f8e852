/*
 * Runs the app once under Robolectric to look at its first screen, with no assertion. The
 * ApiServer is built first so that the activity's requests find it on its fixed port, and native
 * graphics mode makes drawing the decor view into the bitmap give real pixels.
 */
package com.dranetor.kancn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import server.ApiServer

/**
 * Starts the app: the API server stand-in, then KancnMainActivity as the launcher starts it. Prints what
 * the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ApiServer(ApiServer.PORT, File(ApiServer.DATA).readText())
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(KancnMainActivity::class.java, launch).setup().get()
        // The condition is never true, so this only lets up to 4000 ms pass before the screen is
        // read.
        waitFor(4000) { false }
        val screen = activity.window.decorView
        println("Screen: " + visibleTexts(screen).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
