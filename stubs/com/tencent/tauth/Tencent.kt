// Stand-in for the QQ open SDK's Tencent (com.tencent.tauth), which no reachable registry serves.
// Only what QQAuthCoordinator calls: login starts QQ for a result, and onActivityResultData turns
// that result into an IUiListener callback.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONObject

class Tencent private constructor(private val appId: String) {
    fun isQQInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(QQ_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The listener is handed back to onActivityResultData by the caller, so it is not kept. */
    fun login(activity: Activity, scope: String, listener: IUiListener?) {
        val intent = Intent()
            .setPackage(QQ_PACKAGE)
            .putExtra(EXTRA_APP_ID, appId)
            .putExtra(EXTRA_SCOPE, scope)
        activity.startActivityForResult(intent, REQUEST_LOGIN)
    }

    companion object {
        private const val REQUEST_LOGIN = 11101
        private const val EXTRA_APP_ID = "app_id"
        private const val EXTRA_SCOPE = "scope"
        private const val QQ_PACKAGE = "com.tencent.mobileqq"

        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId)

        /** Acts on QQ's login result only; returns whether it did. */
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean {
            if (requestCode != REQUEST_LOGIN) return false
            val error = data?.getStringExtra("error")
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                resultCode != Activity.RESULT_OK -> return false
                error != null -> listener.onError(UiError(error))
                else -> listener.onComplete(data?.getStringExtra("response")?.let(::JSONObject))
            }
            return true
        }
    }
}
