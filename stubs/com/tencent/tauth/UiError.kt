// Stand-in for the QQ open SDK's UiError (com.tencent.tauth), which no reachable registry serves:
// the error that Tencent.onActivityResultData hands to IUiListener.onError.
package com.tencent.tauth

/**
 * This stub carries only errorMessage. The SDK's UiError also has errorCode and errorDetail.
 */
class UiError(val errorMessage: String)
