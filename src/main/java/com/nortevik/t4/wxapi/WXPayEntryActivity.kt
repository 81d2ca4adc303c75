/*
 * Works like the plain entry activity: every intent, at creation or on re-delivery, goes to
 * WeChatAuthCoordinator.handleIntent, then the activity finishes immediately and keeps no state.
 */
package com.nortevik.t4.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.nortevik.t4.WeChatAuthCoordinator

class WXPayEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuthCoordinator.handleIntent(this, intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that getIntent no longer returns the one that first launched
        // the activity.
        setIntent(intent)
        WeChatAuthCoordinator.handleIntent(this, intent)
        finish()
    }
}
