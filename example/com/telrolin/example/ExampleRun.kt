/*
 * Starts the example host under Robolectric against the stand-in backend and plays a file of
 * Unity messages (one JSON a line, -Dexample.messages); a line {"tap":"<view id>"} is the player
 * tapping that view of what the SDK shows. "${backend.port}" in the file stands for
 * the stand-in backend's port (-Dbackend.port, any free port by default). The host prints the
 * messages to the game, the backend its log, and this the dialogs and fragments shown, as they
 * come; after each message this prints the toasts and the activity intents started.
 */
package com.telrolin.example

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.telrolin.authpaylibrary.AuthPayCore
import com.telrolin.backend.StandInBackend
import io.reactivex.plugins.RxJavaPlugins
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** RxJava work scheduled and not yet finished: the SDK's requests and their deliveries. */
private val pendingWork = AtomicInteger()

/**
 * Counts every RxJava task, so that settle can wait for the network. Called before the host
 * starts.
 */
fun trackBackgroundWork() {
    RxJavaPlugins.setScheduleHandler { task ->
        pendingWork.incrementAndGet()
        Runnable {
            try {
                task.run()
            } finally {
                pendingWork.decrementAndGet()
            }
        }
    }
}

/**
 * Runs the main looper, 50 ms of its clock a step, until no RxJava work is pending and the looper
 * has stayed idle for a few steps.
 */
fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    var quiet = 0
    repeat(400) {
        looper.idleFor(Duration.ofMillis(50))
        quiet = if (pendingWork.get() == 0 && looper.isIdle) quiet + 1 else 0
        if (quiet >= 6) return
        Thread.sleep(10)
    }
}

/** The texts of the toasts shown so far, in order. */
fun toastTexts(): List<String> {
    val text = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
    return shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .map { text.get(shadowOf(it)) as String? ?: "" }
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val backend = StandInBackend().start()
        trackBackgroundWork()
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("example://open?from=readme"))
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, launch).setup()
        val activity = controller.get()
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object :
            FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
                if (f.javaClass.name.startsWith("com.telrolin")) println("   shows: ${f.javaClass.simpleName}")
            }
        }, true)
        var toasts = 0
        val file = File(System.getProperty("example.messages"))
        file.readLines().filter { it.isNotBlank() }.forEach { line ->
            val msg = line.replace("\${backend.port}", backend.url.substringAfterLast(':').trimEnd('/'))
            println("\n>> $msg")
            val tap = JSONObject(msg).optString("tap")
            if (tap.isEmpty()) {
                AuthPayCore.instance.processUnityMessage(msg)
            } else {
                // The player taps a view of what the SDK shows, named by its id.
                val id = activity.resources.getIdentifier(tap, "id", activity.packageName)
                activity.supportFragmentManager.fragments.reversed()
                    .firstNotNullOf { it.view?.findViewById<View>(id) }.performClick()
            }
            settle()
            toastTexts().drop(toasts).forEach { println("   toast: $it") }
            toasts = ShadowToast.shownToastCount()
            generateSequence { shadowOf(activity).nextStartedActivity }
                .forEach { println("   starts: $it ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}") }
        }
        controller.pause().stop().destroy()
        settle()
        backend.stop()
    }
}
