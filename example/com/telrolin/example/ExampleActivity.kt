/*
 * The example host. A Unity game's player activity loads the SDK; Unity itself is not rebuilt, so
 * this FragmentActivity does the player's part and no more: it starts the SDK from onCreate, hands
 * it the content view and the launch intent, forwards activity results and onDestroy, and prints
 * each message that the SDK sends to the game. The tests and ExampleRun drive the SDK through it.
 */
package com.telrolin.example

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.telrolin.authpaylibrary.AuthPayCallBack
import com.telrolin.authpaylibrary.AuthPayCore

class ExampleActivity : FragmentActivity() {
    /** What the SDK sent to the game, in order. */
    val messages = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = FrameLayout(this)
        setContentView(content)
        AuthPayCore.instance.init(this, object : AuthPayCallBack {
            override fun onSendMessage(msg: String) {
                messages += msg
                println("[game] $msg")
            }
        }, "example-client-id.apps.googleusercontent.com")
        AuthPayCore.instance.updateRootView(content)
        AuthPayCore.instance.setDeepLinkFromIntent(intent)
    }

    @Deprecated("Forwarded to the SDK as the Unity player does")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AuthPayCore.instance.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        AuthPayCore.instance.onDestroy()
        super.onDestroy()
    }
}
