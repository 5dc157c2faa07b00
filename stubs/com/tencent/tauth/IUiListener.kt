/* Stand-in for the QQ open SDK: the listener of a login or share request. */
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)

    fun onError(error: UiError?)

    fun onCancel()
}
