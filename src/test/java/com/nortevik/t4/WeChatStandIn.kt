// Test helper standing in for the WeChat app, a sign-in and billing service that is not rebuilt:
// it installs package com.tencent.mm as the real WeChat SDK checks it, and builds WeChat's reply
// intents to this app's wxapi entry activities.
package com.nortevik.t4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.a.b
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WeChatStandIn {
    private const val PACKAGE = "com.tencent.mm"
    /**
     * The same value goes into the sdkVersion extra and the checksum, so the two agree.
     */
    private const val SDK_VERSION = 1

    fun install(context: Context) {
        // Reads the signature the SDK expects from its private field, so the installed package
        // passes the SDK's signature check.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }
            .get(null) as String
        val info = PackageInfo().apply {
            packageName = PACKAGE
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply {
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "$PACKAGE.PayActivity")
                }
            }
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    /** WeChat's reply to [resp], addressed to `<app package>.wxapi.<entry>` as WeChat addresses it. */
    fun reply(context: Context, entry: String, resp: BaseResp): Intent {
        val content = "weixin://reply"
        // The response's fields become the reply's extras.
        val bundle = Bundle().also(resp::toBundle)
        return Intent()
            .setClassName(context.packageName, "${context.packageName}.wxapi.$entry")
            .putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", SDK_VERSION)
            .putExtra("_mmessage_appPackage", PACKAGE)
            .putExtra("_mmessage_checksum", b.a(content, SDK_VERSION, PACKAGE))
    }

    /** Starts the activity that the manifest resolves for [intent], and returns it once created. */
    fun deliver(context: Context, intent: Intent): Activity {
        // This throws if the manifest declares no activity for the intent, which fails the test.
        val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // WeChat starts the entry from another app, so an entry that is not exported could never
        // receive the reply.
        check(info.exported) { "${info.name} is not exported" }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        // setup() runs the activity through onCreate, where the entry handles the reply intent.
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
