package com.brivavan.live.football.tv.ui.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app from its launcher on the feed file -Dfeed=FILE, served by the stand-in. Prints the
 * screen's texts, then after each step of -Dsteps (";"-separated: tap:TEXT, type:TEXT, scroll)
 * again, and saves the last screen to target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() = AppDriver(File(System.getProperty("feed")!!)).use { app ->
        println("== home\n" + app.texts().joinToString("\n"))
        for (step in System.getProperty("steps", "").split(";").filter { it.isNotBlank() }) {
            val (action, arg) = (step.trim() + ":").split(":")
            when (action) {
                "tap" -> app.tap(arg)
                "type" -> app.type(arg)
                "scroll" -> app.collapseHeader()
            }
            println("== $step\n" + app.texts().joinToString("\n"))
        }
        val decor = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshots/app.png")
    }
}
