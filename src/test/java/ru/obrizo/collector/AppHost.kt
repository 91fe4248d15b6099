package ru.obrizo.collector

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as the system would and returns it with its view model. Robolectric makes a
 * new Application for every test, but AndroidViewModelFactory keeps the first one in a static, so
 * that is forgotten first and each test's view model gets its own app.
 */
fun launchApp(): Pair<MainActivity, CollectorViewModel> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity to ViewModelProvider(activity)[CollectorViewModel::class.java]
}

/** Runs the main looper until [cond] holds, while Room and other threads do their part. */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}
