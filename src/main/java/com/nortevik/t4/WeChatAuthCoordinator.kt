/*
 * Sends WeChat login and payment requests through the WeChat open SDK and routes their later
 * responses back to the callbacks of the matching request. Each start method stores one pending
 * request of its kind, replacing any earlier one, and then sends the request. If sending fails,
 * the pending entry is cleared and the error callback fires at once. Responses reach this object
 * only through handleIntent, which the receiving activity must call. handleResponse dispatches on
 * the response type, and each handler clears its pending entry before invoking a callback, so a
 * repeated response is only logged.
 */
package com.nortevik.t4

import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 统一管理微信登录授权与微信支付回调。
 */
object WeChatAuthCoordinator {
    private const val LOG_TAG = "T4NativeBridge"

    const val APP_ID = "YOUR_WECHAT_APP_ID"

    data class PaymentParams(
        val appId: String,
        val partnerId: String,
        val prepayId: String,
        val packageValue: String,
        val nonceStr: String,
        val timeStamp: String,
        val sign: String
    )

    private data class PendingAuthRequest(
        val requestId: String,
        val onSuccess: (String) -> Unit,
        val onError: (String, String) -> Unit
    )

    private data class PendingPaymentRequest(
        val requestId: String,
        val onSuccess: () -> Unit,
        val onError: (String, String) -> Unit
    )

    /**
     * At most one login and one payment can be awaited at a time; starting a second of the same
     * kind overwrites the first, whose callbacks are then never called.
     */
    private var pendingAuthRequest: PendingAuthRequest? = null
    private var pendingPaymentRequest: PendingPaymentRequest? = null

    fun registerApp(context: Context) {
        getApi(context).registerApp(APP_ID)
    }

    fun startAuthorization(
        context: Context,
        requestId: String,
        onSuccess: (String) -> Unit,
        onError: (String, String) -> Unit
    ) {
        val api = getApi(context)
        if (!api.isWXAppInstalled) {
            onError("WX_NOT_INSTALLED", "未安装微信")
            return
        }

        // Stored before sendReq so it exists when the response arrives; requestId doubles as the
        // state value that the login response must echo back.
        pendingAuthRequest = PendingAuthRequest(requestId, onSuccess, onError)
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = requestId
        }
        if (!api.sendReq(request)) {
            pendingAuthRequest = null
            onError("WX_SEND_FAILED", "微信授权请求发送失败")
        }
    }

    fun startPayment(
        context: Context,
        requestId: String,
        params: PaymentParams,
        onSuccess: () -> Unit,
        onError: (String, String) -> Unit
    ) {
        // A mismatched appId is rejected before any SDK call, so no pending entry is created.
        if (params.appId != APP_ID) {
            onError("WX_APP_ID_INVALID", "支付 AppID 与当前微信 AppID 不一致")
            return
        }

        val api = getApi(context)
        if (!api.isWXAppInstalled) {
            onError("WX_NOT_INSTALLED", "未安装微信")
            return
        }

        pendingPaymentRequest = PendingPaymentRequest(requestId, onSuccess, onError)
        val request = PayReq().apply {
            appId = params.appId
            partnerId = params.partnerId
            prepayId = params.prepayId
            packageValue = params.packageValue
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            sign = params.sign
        }

        if (!api.sendReq(request)) {
            pendingPaymentRequest = null
            onError("WX_SEND_FAILED", "微信支付请求发送失败")
        }
    }

    fun handleIntent(context: Context, intent: Intent) {
        getApi(context).handleIntent(
            intent,
            object : IWXAPIEventHandler {
                override fun onResp(resp: BaseResp) {
                    handleResponse(resp)
                }

                override fun onReq(req: BaseReq) = Unit
            }
        )
    }

    private fun handleResponse(resp: BaseResp) {
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> handleAuthResponse(resp)
            ConstantsAPI.COMMAND_PAY_BY_WX -> handlePaymentResponse(resp)
            else -> Unit
        }
    }

    private fun handleAuthResponse(resp: BaseResp) {
        val pending = pendingAuthRequest ?: run {
            Log.w(LOG_TAG, "收到微信授权回调，但没有等待中的请求")
            return
        }

        val authResp = resp as? SendAuth.Resp
        // A response of the wrong class, or with a state that differs from the stored requestId
        // (for example, stored "r1" but returned "r2"), still consumes the pending request and
        // reports WX_STATE_INVALID.
        if (authResp == null || authResp.state != pending.requestId) {
            pendingAuthRequest = null
            pending.onError("WX_STATE_INVALID", "微信授权回调状态不匹配")
            return
        }

        pendingAuthRequest = null
        // Success needs both ERR_OK and a non-blank code; ERR_OK with a blank code falls through
        // to WX_AUTH_FAILED.
        when {
            authResp.errCode == BaseResp.ErrCode.ERR_OK &&
                !authResp.code.isNullOrBlank() -> pending.onSuccess(authResp.code)

            authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ->
                pending.onError("CANCELLED", "微信授权未完成，errCode=${authResp.errCode}")

            else ->
                pending.onError("WX_AUTH_FAILED", "微信授权未完成，errCode=${authResp.errCode}")
        }
    }

    private fun handlePaymentResponse(resp: BaseResp) {
        val pending = pendingPaymentRequest ?: run {
            Log.w(LOG_TAG, "收到微信支付回调，但没有等待中的请求")
            return
        }

        pendingPaymentRequest = null
        // Payment responses are not matched by requestId, so any pay response is applied to
        // whichever payment is pending.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> pending.onSuccess()

            BaseResp.ErrCode.ERR_USER_CANCEL ->
                pending.onError("WX_PAY_CANCELLED", "微信支付未完成，errCode=${resp.errCode}")

            else ->
                pending.onError("WX_PAY_FAILED", "微信支付未完成，errCode=${resp.errCode}")
        }
    }

    /**
     * Creates a new IWXAPI on every call from the application context, with the SDK's signature
     * check enabled by the third argument.
     */
    private fun getApi(context: Context): IWXAPI {
        return WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
    }
}
