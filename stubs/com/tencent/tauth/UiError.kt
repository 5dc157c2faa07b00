/* Stand-in for the QQ open SDK: why a request failed. */
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String?)
