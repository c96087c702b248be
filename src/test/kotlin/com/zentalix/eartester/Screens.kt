/*
 * Draws the Robolectric screen into a PNG for LaunchApp (copied from the build recipe).
 */
package com.zentalix.eartester

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import java.io.File

/**
 * Draws every window on the (Robolectric) screen, bottom to top, into one bitmap:
 * the activity, then the dim layer and window of a dialog if one is showing.
 * Needs @GraphicsMode(NATIVE), which makes View.draw really render.
 */
object Screens {
    @Suppress("UNCHECKED_CAST")
    fun capture(): Bitmap {
        val wmgClass = Class.forName("android.view.WindowManagerGlobal")
        val wmg = wmgClass.getMethod("getInstance").invoke(null)
        fun <T> field(name: String) = wmgClass.getDeclaredField(name).apply { isAccessible = true }.get(wmg) as T
        val views = ArrayList(field<List<View>>("mViews"))
        val params = ArrayList(field<List<WindowManager.LayoutParams>>("mParams"))
        val dm = Resources.getSystem().displayMetrics
        val width = views.maxOfOrNull { it.width }?.coerceAtLeast(dm.widthPixels) ?: dm.widthPixels
        val height = views.maxOfOrNull { it.height }?.coerceAtLeast(dm.heightPixels) ?: dm.heightPixels
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)
        views.forEachIndexed { i, view ->
            if (view.width == 0 || view.height == 0 || view.visibility != View.VISIBLE) return@forEachIndexed
            val lp = params[i]
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Robolectric does not place windows by gravity: do it as the window manager would.
            val at = Rect()
            if (lp.gravity != 0 && (view.width < width || view.height < height)) {
                Gravity.apply(lp.gravity, view.width, view.height, Rect(0, 0, width, height), lp.x, lp.y, at)
            } else {
                val loc = IntArray(2).also { view.getLocationOnScreen(it) }
                at.set(loc[0], loc[1], 0, 0)
            }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return out
    }

    fun save(bitmap: Bitmap, name: String): File {
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val file = File(dir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
        return file
    }
}
