package com.nortevik.t4

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app screen joined to QQAuthCoordinator as the README shows. */
class QQLoginActivity : Activity() {
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding the coordinator never sees QQ's reply, and no callback fires.
        QQAuthCoordinator.onActivityResult(requestCode, resultCode, data)
    }
}

@RunWith(RobolectricTestRunner::class)
class QQAuthCoordinatorTest {
    private val activity = Robolectric.buildActivity(QQLoginActivity::class.java).setup().get()
    private val results = mutableListOf<String>()

    private fun installQQ() =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })

    /** Starts a QQ login from [activity] and hands QQ's result back to it. */
    private fun login(resultCode: Int, reply: Intent?) {
        QQAuthCoordinator.startAuthorization(
            activity, { token, openId -> results += "$token/$openId" }, { code, _ -> results += code }
        )
        // When nothing was started, as when QQ is not installed, no reply is fed back, so the
        // expected QQ_NOT_INSTALLED entry has to come from startAuthorization's failure callback
        // alone.
        val sent = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(sent.intent, resultCode, reply)
    }

    private fun response(json: String) = Intent().putExtra("response", json)

    @Test
    fun loginReachesOnSuccessWithTokenAndOpenId() {
        installQQ()
        login(Activity.RESULT_OK, response("""{"access_token":"token-1","openid":"open-1"}"""))

        assertEquals(listOf("token-1/open-1"), results)
    }

    @Test
    fun loginFailuresMapToErrors() {
        login(Activity.RESULT_OK, null)
        installQQ()
        // The reply has an access_token but no openid, which the test expects to become
        // QQ_AUTH_RESPONSE_INVALID.
        login(Activity.RESULT_OK, response("""{"access_token":"token-1"}"""))
        login(Activity.RESULT_OK, Intent().putExtra("error", "denied"))
        login(Activity.RESULT_CANCELED, null)

        assertEquals(listOf("QQ_NOT_INSTALLED", "QQ_AUTH_RESPONSE_INVALID", "QQ_AUTH_FAILED", "CANCELLED"), results)
    }
}
