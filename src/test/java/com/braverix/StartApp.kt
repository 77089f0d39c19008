package com.braverix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, its host here: resolves the manifest's launcher activity,
 * runs it for -Dstart.ms milliseconds and saves its screen to -Dstart.png (target/screen.png).
 * Not part of the test run: `mvn test -Dtest=StartApp` starts it (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
class StartApp {
    @Test
    fun start() {
        // The host has no decoders: every media source plays as a 60 s track.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        val act = Robolectric.buildActivity(cls, launch.setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.getProperty("start.ms", "1500").toLong()))
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("start.png", "target/screen.png"))
        out.absoluteFile.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("started ${info.name}; screen saved to ${out.path}")
    }
}
