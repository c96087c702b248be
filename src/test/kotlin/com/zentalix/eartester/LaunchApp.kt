/*
 * The start command for a person: MainActivity under Robolectric, screenshot to target/screenshots/app.png.
 */
package com.zentalix.eartester

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * "Start the app" for a person: runs MainActivity under Robolectric with real (native) graphics on
 * a landscape tablet screen, waits past the splash and writes what the screen shows to
 * target/screenshots/app.png.
 *   mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("请选择测试方式").assertExists()
        Screens.save(Screens.capture(), "app")
    }
}
