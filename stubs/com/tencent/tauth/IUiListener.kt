// Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth), which no reachable registry
// serves: the callbacks that QQAuthCoordinator implements.
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)

    fun onError(error: UiError?)

    fun onCancel()

    fun onWarning(code: Int)
}
