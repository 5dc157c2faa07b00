/*
 * Stand-in for the QQ open SDK, which no registry here serves. It hands each request to the QQ app
 * as an activity started for result, and turns the answer handed back into listener calls.
 */
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

class Tencent private constructor(private val appId: String) {
    private var accessToken: String? = null
    private var expiresAt = 0L

    /** True from a completed login until its expires_in seconds have passed. */
    val isSessionValid: Boolean
        get() = accessToken != null && System.currentTimeMillis() < expiresAt

    /**
     * This stub always hands login to the QQ app, whereas the QQ open SDK shows a web login page
     * when QQ is not installed.
     */
    fun login(activity: Activity, scope: String, listener: IUiListener) {
        start(activity, REQUEST_LOGIN, Intent().putExtra("scope", scope), object : IUiListener {
            override fun onComplete(response: Any?) {
                val json = response as JSONObject
                accessToken = json.optString("access_token").ifEmpty { null }
                expiresAt = System.currentTimeMillis() + json.optLong("expires_in") * 1000
                listener.onComplete(response)
            }

            override fun onError(error: UiError?) = listener.onError(error)

            override fun onCancel() = listener.onCancel()
        })
    }

    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        start(activity, REQUEST_QQ_SHARE, Intent().putExtras(params), listener)
    }

    fun shareToQzone(activity: Activity, params: Bundle, listener: IUiListener) {
        start(activity, REQUEST_QZONE_SHARE, Intent().putExtras(params), listener)
    }

    private fun start(activity: Activity, requestCode: Int, intent: Intent, listener: IUiListener) {
        listeners[requestCode] = listener
        intent.setPackage(QQ_PACKAGE).putExtra("app_id", appId)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        private const val QQ_PACKAGE = "com.tencent.mobileqq"
        private const val REQUEST_LOGIN = 1001
        private const val REQUEST_QQ_SHARE = 1002
        private const val REQUEST_QZONE_SHARE = 1003

        /** The listener of each pending request, under its request code. */
        private val listeners = HashMap<Int, IUiListener>()

        /** Each call gives a new client, without a session. */
        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId)

        /**
         * Hands QQ's answer to the listener kept for requestCode, else to the one given: OK with
         * the JSON under "response" completes, a cancel cancels, anything else is an error.
         */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            val target = listeners.remove(requestCode) ?: listener ?: return false
            val response = data?.getStringExtra("response")
            when {
                resultCode == Activity.RESULT_CANCELED -> target.onCancel()
                resultCode == Activity.RESULT_OK && response != null -> try {
                    target.onComplete(JSONObject(response))
                } catch (e: JSONException) {
                    target.onError(UiError(-1, e.message))
                }
                else -> target.onError(UiError(resultCode, "QQ gave no answer"))
            }
            return true
        }
    }
}
