/*
 * Runs a QQ login through the Tencent SDK and reports either an access token with an openid, or an
 * error code with a message, to the caller's callbacks. startAuthorization builds a listener and
 * keeps it in a shared field. The hosting activity must then forward its activity result to
 * onActivityResult, which passes the result to that stored listener. Completion, error and cancel
 * each clear the field, so later results are dropped.
 */
package com.nortevik.t4

import android.app.Activity
import android.content.Intent
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

object QQAuthCoordinator {
    const val APP_ID = "YOUR_QQ_APP_ID"

    /**
     * Holds the listener for the login in progress; a new startAuthorization call replaces it.
     */
    private var listener: IUiListener? = null

    fun startAuthorization(
        activity: Activity,
        onSuccess: (String, String) -> Unit,
        onError: (String, String) -> Unit
    ) {
        val tencent = Tencent.createInstance(APP_ID, activity.applicationContext)
        if (!tencent.isQQInstalled(activity)) {
            onError("QQ_NOT_INSTALLED", "未安装 QQ")
            return
        }

        listener = object : IUiListener {
            override fun onComplete(response: Any?) {
                val json = response as? JSONObject
                val accessToken = json?.optString("access_token").orEmpty()
                val openId = json?.optString("openid").orEmpty()
                listener = null
                // Both values must be non-blank. A response that is not a JSONObject yields two
                // empty strings and so reports QQ_AUTH_RESPONSE_INVALID.
                if (accessToken.isNotBlank() && openId.isNotBlank()) {
                    onSuccess(accessToken, openId)
                } else {
                    onError("QQ_AUTH_RESPONSE_INVALID", "QQ 授权响应缺少 access_token 或 openid")
                }
            }

            override fun onError(error: UiError?) {
                listener = null
                onError("QQ_AUTH_FAILED", error?.errorMessage ?: "QQ 授权失败")
            }

            override fun onCancel() {
                listener = null
                onError("CANCELLED", "QQ 授权已取消")
            }

            override fun onWarning(code: Int) = Unit
        }

        tencent.login(activity, "all", listener)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no stored listener, such as before login or after it finished, the result is
        // ignored and not handed to the SDK.
        listener?.let { activeListener ->
            Tencent.onActivityResultData(requestCode, resultCode, data, activeListener)
        }
    }
}
