/*
 * Passes each intent, whether from first launch or re-delivered to a running instance, to
 * WeChatAuthCoordinator.handleIntent and then finishes at once, so the activity shows no screen of
 * its own.
 */
package com.nortevik.t4.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.nortevik.t4.WeChatAuthCoordinator

class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuthCoordinator.handleIntent(this, intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent)
        WeChatAuthCoordinator.handleIntent(this, intent)
        finish()
    }
}
