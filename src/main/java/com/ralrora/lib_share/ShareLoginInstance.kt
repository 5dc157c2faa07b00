/*
 * Wraps the WeChat and QQ SDKs behind one lazily created singleton for login and for sharing web
 * pages. Each WeChat call creates and registers a fresh API object in mWxApi, then either sends
 * its request at once or, when a custom icon is given, downloads the icon through Glide and sends
 * from the download callback. QQ calls fill a Bundle and hand it to the Tencent instance kept in
 * mTencent, which only init and the two QQ share methods create. Hosting activities forward QQ
 * results through QqActivityResult and release WeChat through WxDetach.
 */
package com.ralrora.lib_share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralrora.lib_base.util.ConstantUtils
import com.ralrora.lib_share.entity.QqResultEntity
import com.tencent.connect.share.QQShare
import com.tencent.connect.share.QzoneShare
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

class ShareLoginInstance {
    /**
     * Replaced on every WeChat login or share call, so it always holds the API from the latest
     * such call.
     */
    private var mWxApi: IWXAPI? = null
    /**
     * Set by init and by each QQ share call; QQlogin only reads it, so login does nothing until
     * one of those has run.
     */
    private var mTencent: Tencent? = null


    companion object {
        /**
         * SCOPE is the WeChat authorization scope and QQ_SCOPE the one passed to QQ login;
         * LOGIN_STATE is sent as the WeChat auth request's state.
         */
        private val SCOPE = "snsapi_userinfo"
        private val QQ_SCOPE = "get_simple_userinfo"
        private val LOGIN_STATE = "www.sample-app.example"

        val WX_APP_ID = "YOUR_WX_APP_ID"
        /**
         * Read from ConstantUtils.IMAGE_PATH once, when the companion initializes; being var,
         * assigning it later changes every image URL built below, each joined as BASE_URL, a
         * slash, then a path, e.g. icon a.png gives BASE_URL/images/icon/a.png.
         */
        var BASE_URL = ConstantUtils.IMAGE_PATH

        val QQ_APP_ID = "YOUR_QQ_APP_ID"

        /**
         * Created on first access; SYNCHRONIZED makes concurrent first accesses share one
         * instance.
         */
        val instance: ShareLoginInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ShareLoginInstance()
        }

    }

    /**
     * Only the QQ instance is kept from here, and it is built from the application context rather
     * than the passed context.
     */
    fun init(context: Context) {
        regToWx(context)
        //QQ初始化
        mTencent = Tencent.createInstance(QQ_APP_ID, context.applicationContext)
    }

    // WeChat is registered on each login/share call instead
    private fun regToWx(context: Context) {
    }

    //    wx登陆分享
    fun wxLogin(context: Context) {
        // A fresh API is created and registered on every call, so no earlier init is needed for
        // WeChat.
        mWxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true)
        mWxApi?.registerApp(WX_APP_ID)
        // Comparing with true treats a null API like a missing app, so both cases show the toast
        // and send nothing.
        if (mWxApi?.isWXAppInstalled == true) {
            val req = SendAuth.Req()
            req.scope = SCOPE
            req.state = LOGIN_STATE
            mWxApi?.sendReq(req)
        } else {
            ToastUtils.showShort("您还未安装微信客户端")
        }
    }

    /**
     * Shares a web page into a WeChat chat (WXSceneSession); a null url falls back to a fixed page
     * and title is passed as given, null included.
     */
    fun wxShare(context: Context, title: String?, url: String?, nickname: String, icon: String?) {
        mWxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true)
        mWxApi?.registerApp(WX_APP_ID)

        if (mWxApi?.isWXAppInstalled == true) {
            val webPage = WXWebpageObject()
            webPage.webpageUrl = url ?: "https://www.sample-app.example"
            val msg = WXMediaMessage(webPage)
            msg.title = title
            msg.description = "华尔兹是一个游戏玩家开黑交流平台"
            // Without an icon the bundled drawable becomes the thumbnail and the request goes out
            // before this method returns; otherwise sending waits for the icon download.
            if(icon.isNullOrEmpty()) {
                var bitmap =
                    BitmapFactory.decodeResource(context.resources, R.drawable.icon_community_default_icon)
                msg.thumbData = bmpToByteArray(bitmap, true)
                val req = SendMessageToWX.Req()
                req.transaction = buildTransaction("webpage")
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneSession
                mWxApi?.sendReq(req)
            }else{
                // downloadOnly fetches the icon as a file and preload starts the request without a
                // view; the share request is built only in onResourceReady, so it goes out after
                // this method has returned.
                Glide.with(context).downloadOnly().apply {
                    load("$BASE_URL/" + "images/icon/$icon")
                    listener(object : RequestListener<File> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                            // Returning false leaves Glide's normal failure handling in place; no
                            // share request is sent on this path.
                            return false
                        }

                        override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            try {
                                // An icon that can't be decoded gives way to the bundled drawable.
                                // Any other exception is only printed, and the share is not sent.
                                val originBitmap = FileInputStream(resource).use { BitmapFactory.decodeStream(it) }
                                    ?: BitmapFactory.decodeResource(context.resources, R.drawable.icon_community_default_icon)
                                // Scales to a fixed 120 by 150 thumbnail whatever the source
                                // shape, e.g. a 512 by 512 icon becomes 120 wide and 150 high.
                                var bitmap = Bitmap.createScaledBitmap(originBitmap, 120, 150, true)
                                // bmpToByteArray recycles the scaled bitmap after encoding, so it
                                // must not be used after this line.
                                msg.thumbData = bmpToByteArray(bitmap, true)
                                val req = SendMessageToWX.Req()
                                req.transaction = buildTransaction("webpage")
                                req.message = msg
                                req.scene = SendMessageToWX.Req.WXSceneSession
                                mWxApi?.sendReq(req)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // False lets Glide also notify its target as usual.
                            return false
                        }
                    })
                }.preload()
            }

        } else {
            ToastUtils.showShort("您还未安装微信客户端")
        }
    }
    /**
     * Same flow as wxShare, except both send paths post to the WeChat timeline scene
     * (WXSceneTimeline) instead of a chat.
     */
    fun wxShareFriend(context: Context, title: String?, url: String?, nickname: String, icon: String?) {
        mWxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true)
        mWxApi?.registerApp(WX_APP_ID)

        if (mWxApi?.isWXAppInstalled == true) {
            val webPage = WXWebpageObject()
            webPage.webpageUrl = url ?: "https://www.sample-app.example"
            val msg = WXMediaMessage(webPage)
            msg.title = title
            msg.description = "华尔兹是一个游戏玩家开黑交流平台"
            if(icon.isNullOrEmpty()) {
                var bitmap =
                    BitmapFactory.decodeResource(context.resources, R.drawable.icon_community_default_icon)
                msg.thumbData = bmpToByteArray(bitmap, true)
                val req = SendMessageToWX.Req()
                req.transaction = buildTransaction("webpage")
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneTimeline
                mWxApi?.sendReq(req)
            }else{
                Glide.with(context).downloadOnly().apply {
                    load("$BASE_URL/" + "images/icon/$icon")
                    listener(object : RequestListener<File> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            try {
                                val originBitmap = FileInputStream(resource).use { BitmapFactory.decodeStream(it) }
                                    ?: BitmapFactory.decodeResource(context.resources, R.drawable.icon_community_default_icon)
                                var bitmap = Bitmap.createScaledBitmap(originBitmap, 120, 150, true)
                                msg.thumbData = bmpToByteArray(bitmap, true)
                                val req = SendMessageToWX.Req()
                                req.transaction = buildTransaction("webpage")
                                req.message = msg
                                req.scene = SendMessageToWX.Req.WXSceneTimeline
                                mWxApi?.sendReq(req)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            return false
                        }
                    })
                }.preload()
            }

        } else {
            ToastUtils.showShort("您还未安装微信客户端")
        }
    }

    /**
     * Encodes as JPEG at quality 100, so the byte count depends on image content; with needRecycle
     * true the bitmap is unusable afterwards. Closing a ByteArrayOutputStream has no effect, so
     * the catch only guards the call.
     */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }
        val result: ByteArray = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun buildTransaction(type: String?): String {
        // Appends the current milliseconds to type, e.g. webpage at 123 ms gives webpage123; a
        // null type yields only the digits, and two calls within one millisecond give the same
        // string.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    fun shareQQ(activity: Activity, title: String?, url: String?, nickname: String, icon: String?) {
        // Creates a new Tencent instance on each call and stores it, which also lets a later
        // QQlogin run.
        mTencent = Tencent.createInstance(QQ_APP_ID, activity.applicationContext)
        val bundle = Bundle()
        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, 1)
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title ?: "华尔兹")
        bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, "华尔兹是一个游戏玩家开黑交流平台")
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url ?: "https://www.sample-app.example")
        // The image is passed as a URL under BASE_URL, not a local file; a default logo path is
        // used when icon is null or empty.
        if(icon.isNullOrEmpty()) {
            bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,"$BASE_URL/" + "static/img/logo_wefun_default.jpg")
        }else{
            bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,"$BASE_URL/" + "images/icon/$icon")
        }
        // All three callbacks are empty, so the share result has no effect in this class.
        mTencent?.shareToQQ(activity, bundle, object : IUiListener {
            override fun onComplete(response: Any?) {
            }

            override fun onError(error: UiError?) {
            }

            override fun onCancel() {
            }
        })

    }

    /**
     * Qzone variant: same title, summary and target url fallbacks as shareQQ, but the image goes
     * in as a string list.
     */
    fun shareQQZom(activity: Activity, title: String?, url: String?, nickname: String, icon: String?) {
        mTencent = Tencent.createInstance(QQ_APP_ID, activity.applicationContext)
        val bundle = Bundle()
        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, 1)
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title ?: "华尔兹")
        bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, "华尔兹是一个游戏玩家开黑交流平台")
        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url ?: "https://www.sample-app.example")
        // The single image URL is wrapped in a one-element list under QzoneShare's key, while the
        // other keys reuse QQShare constants.
        val list = ArrayList<String>()
        if(icon.isNullOrEmpty()) {
            list.add("$BASE_URL/" + "static/img/logo_wefun_default.jpg")
            bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, list)
        }else{
            list.add("$BASE_URL/" + "images/icon/$icon")
            bundle.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, list)
        }
        mTencent?.shareToQzone(activity, bundle, object : IUiListener {
            override fun onComplete(response: Any?) {
            }

            override fun onError(error: UiError?) {
            }

            override fun onCancel() {
            }
        })
    }

    fun WxDetach() {
        // Detaches only the API from the latest WeChat call; any later WeChat call creates and
        // registers a new one.
        mWxApi?.detach()
    }

    fun QqActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // Hands an activity result to the Tencent SDK; the listener given here ignores every
        // outcome.
        Tencent.onActivityResultData(requestCode, resultCode, data, object : IUiListener {
            override fun onComplete(response: Any?) {
            }

            override fun onError(error: UiError?) {
            }

            override fun onCancel() {
            }
        })
    }

    fun QQlogin(context: Activity, callback: (result: QqResultEntity) -> Unit) {
        // Starts login only when mTencent exists and its session is not valid; with a valid
        // session or a null mTencent, callback is never invoked.
        if (mTencent?.isSessionValid != true) {
            mTencent?.login(context, QQ_SCOPE, object : IUiListener {
                override fun onComplete(response: Any?) {
                    // The response's string form is parsed as JSON into QqResultEntity; errors and
                    // cancellation never reach callback.
                    callback(GsonUtils.fromJson(response.toString(), QqResultEntity::class.java))
                }

                override fun onError(error: UiError?) {
                }

                override fun onCancel() {
                }
            })
        }
    }
}
