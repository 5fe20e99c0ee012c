package com.telrolin.authpaylibrary

import com.telrolin.backend.StandInBackend
import com.telrolin.example.ExampleActivity
import com.telrolin.example.toastTexts
import com.telrolin.example.trackBackgroundWork
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Starts the stand-in backend and the example host; tests play Unity messages through them. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var backend: StandInBackend
    lateinit var controller: ActivityController<ExampleActivity>
    val activity: ExampleActivity get() = controller.get()

    /** What the SDK sent to the game. */
    val sent: List<String> get() = activity.messages

    @Before
    fun startHost() {
        backend = StandInBackend().start()
        // Called before the activity is built, so setup's own background work is included.
        trackBackgroundWork()
        controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    }

    @After
    fun stopHost() {
        backend.stop()
        // Resets the RxJava plugin hooks so the next test starts from the defaults.
        RxJavaPlugins.reset()
    }

    fun settle() = com.telrolin.example.settle()

    fun send(json: String) {
        AuthPayCore.instance.processUnityMessage(json)
        settle()
    }

    /**
     * Points both the api and BI domains at this test's backend.
     */
    fun initSdk() = send(
        """{"type":"init","payload":{"apiDomain":"${backend.url}","biDomain":"${backend.url}"}}"""
    )

    fun toasts(): List<String> = toastTexts()
}
