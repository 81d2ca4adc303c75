/*
 * Checks WeChatAuthCoordinator's registration, login and payment flows against WeChatStandIn,
 * which installs a WeChat package the SDK accepts and builds WeChat's reply intents. Each request
 * is checked through the extras of the activity it started. It is then answered by resolving the
 * reply through the manifest to WXEntryActivity or WXPayEntryActivity, whose handling must reach
 * the coordinator's callbacks. Each callback appends one string to results, so the asserted lists
 * fix both outcome and order.
 */
package com.nortevik.t4

import android.app.Application
import com.nortevik.t4.wxapi.WXEntryActivity
import com.nortevik.t4.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeChatAuthCoordinatorTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<String>()
    /**
     * The app id equals APP_ID and the sign is not blank; requestsThatCannotReachWeChatFail
     * changes these two fields one at a time to make a request fail.
     */
    private val params =
        WeChatAuthCoordinator.PaymentParams(WeChatAuthCoordinator.APP_ID, "p", "prepay-1", "Sign=WXPay", "n", "1", "s")

    /**
     * Runs before each test so the SDK's installed-and-signed checks pass, and a test that wants
     * WeChat missing removes the package afterwards.
     */
    @Before
    fun installWeChat() = WeChatStandIn.install(context)

    private fun login(requestId: String) = WeChatAuthCoordinator.startAuthorization(
        context, requestId, { results += "ok:$it" }, { code, _ -> results += code }
    )

    private fun pay(payment: WeChatAuthCoordinator.PaymentParams = params) = WeChatAuthCoordinator.startPayment(
        context, "pay-1", payment, { results += "paid" }, { code, _ -> results += code }
    )

    private fun authResp(state: String, errCode: Int = ErrCode.ERR_OK) = SendAuth.Resp().also {
        it.errCode = errCode
        it.code = "auth-code"
        it.state = state
    }

    private fun payResp(errCode: Int = ErrCode.ERR_OK) = PayResp().also { it.errCode = errCode }

    /**
     * deliver starts whatever activity the manifest resolves for the reply and fails unless that
     * activity is exported, so this also checks the entry activities' manifest entries.
     */
    private fun replyAt(entry: String, resp: BaseResp) =
        WeChatStandIn.deliver(context, WeChatStandIn.reply(context, entry, resp))

    @Test
    fun registerAppBroadcastsTheAppId() {
        WeChatAuthCoordinator.registerApp(context)

        val contents = shadowOf(context).broadcastIntents.map { it.getStringExtra("_mmessage_content") }
        assertTrue("weixin://registerapp?appid=${WeChatAuthCoordinator.APP_ID}" in contents)
    }

    @Test
    fun loginReplyAtWXEntryActivityReachesOnSuccess() {
        login("req-1")
        val sent = shadowOf(context).nextStartedActivity
        // The login's request id travels as the SendAuth state, which the reply must echo back.
        assertEquals("req-1", sent.getStringExtra("_wxapi_sendauth_req_state"))
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"))

        // The entry activity is expected to finish itself once it has passed the reply on.
        assertTrue(replyAt("WXEntryActivity", authResp("req-1")).isFinishing)
        assertEquals(listOf("ok:auth-code"), results)
    }

    @Test
    fun payReplyAtWXPayEntryActivityReachesOnSuccess() {
        pay()
        assertEquals("prepay-1", shadowOf(context).nextStartedActivity.getStringExtra("_wxapi_payreq_prepayid"))

        assertTrue(replyAt("WXPayEntryActivity", payResp()).isFinishing)
        assertEquals(listOf("paid"), results)
    }

    @Test
    fun failedRepliesMapToErrors() {
        login("req-1")
        // The state "other" does not match "req-1", so this reply is expected to end as
        // WX_STATE_INVALID rather than reach onSuccess.
        replyAt("WXEntryActivity", authResp("other"))
        login("req-2")
        replyAt("WXEntryActivity", authResp("req-2", ErrCode.ERR_USER_CANCEL))
        login("req-3")
        replyAt("WXEntryActivity", authResp("req-3", ErrCode.ERR_AUTH_DENIED))
        pay()
        replyAt("WXPayEntryActivity", payResp(ErrCode.ERR_USER_CANCEL))
        pay()
        replyAt("WXPayEntryActivity", payResp(ErrCode.ERR_COMM))

        assertEquals(
            listOf("WX_STATE_INVALID", "CANCELLED", "WX_AUTH_FAILED", "WX_PAY_CANCELLED", "WX_PAY_FAILED"), results
        )
    }

    @Test
    fun requestsThatCannotReachWeChatFail() {
        // Only the app id differs from APP_ID here, and only the sign is blank in the next call,
        // so both fail while WeChat is still installed.
        pay(params.copy(appId = "another-app"))
        pay(params.copy(sign = ""))
        shadowOf(context.packageManager).removePackage("com.tencent.mm")
        login("req-1")
        pay()

        assertEquals(listOf("WX_APP_ID_INVALID", "WX_SEND_FAILED", "WX_NOT_INSTALLED", "WX_NOT_INSTALLED"), results)
    }

    @Test
    fun replyToARunningEntryActivityGoesThroughOnNewIntent() {
        // Both entry activities are already created, so the replies reach them through newIntent
        // rather than a fresh launch.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup()
        val payEntry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup()
        login("req-1")
        pay()

        entry.newIntent(WeChatStandIn.reply(context, "WXEntryActivity", authResp("req-1")))
        payEntry.newIntent(WeChatStandIn.reply(context, "WXPayEntryActivity", payResp()))

        assertEquals(listOf("ok:auth-code", "paid"), results)
    }
}
