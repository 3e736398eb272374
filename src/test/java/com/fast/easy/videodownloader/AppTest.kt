package com.fast.easy.videodownloader

import android.os.Looper
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Each test gets a new App, whose onCreate starts Koin: it is stopped after every test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @After
    fun stopApp() {
        stopKoin()
    }

    /** Runs the main looper's tasks due within [millis], as the time passes on a phone. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for work on other threads (network, database) to reach the main looper. */
    fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            idle(10)
            if (condition()) return
            Thread.sleep(50)
        }
    }
}
