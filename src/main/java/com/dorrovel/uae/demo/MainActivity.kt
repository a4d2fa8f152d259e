/*
 * Hosts the Compose UI and gives it one AccountApi and a runAsync callback. runAsync runs work in
 * order on a single background thread and posts each Result back to the main thread. A result is
 * dropped if the activity has been destroyed. onDestroy clears the token, stops the worker and
 * discards queued callbacks.
 */
package com.dorrovel.uae.demo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    private val api = AccountApi()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording in release builds.
        if (!BuildConfig.DEBUG) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContent {
            // Keyed on the activity, so recompositions keep the same lambda.
            val runAsync = remember(this) {
                { work: () -> Any?, done: (Result<Any?>) -> Unit ->
                    executor.execute {
                        // runCatching catches the exceptions work throws, including
                        // AccountFailure, and delivers them to done as a failed Result.
                        val result = runCatching(work)
                        handler.post { if (!isDestroyed) done(result) }
                    }
                    Unit
                }
            }
            PremiumApp(api, runAsync)
        }
    }

    override fun onDestroy() {
        api.token = null
        // shutdownNow interrupts the running task and drops queued ones, and removing callbacks
        // drops results that were already posted.
        executor.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
