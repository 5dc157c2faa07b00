/*
 * Runs WeChat login and share through the WeChat open SDK under Robolectric and reads each request
 * back as the next activity the application started. The SDK only reaches a com.tencent.mm
 * carrying the signature it checks, so every test except the missing-app case calls installWeChat
 * first. Icons load through Glide off the test thread, so nextWeChatIntent keeps idling the main
 * looper until a request appears or time runs out. The icon test points BASE_URL at a local HTTP
 * server and restores it in finally, because the instance and its BASE_URL are shared by every
 * test.
 */
package com.ralrora.lib_share

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: an image that is no image decodes to null
class WxShareLoginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val share = ShareLoginInstance.instance

    /** Installs com.tencent.mm with the signature the WeChat SDK checks. */
    private fun installWeChat() {
        // Reflection reads the very constant the SDK compares against, so the fake package passes
        // its check without copying the value here.
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        field.isAccessible = true
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        info.signatures = arrayOf(Signature(field.get(null) as String))
        shadowOf(app.packageManager).installPackage(info)
    }

    /** The next request that reached WeChat, waiting up to about five seconds for Glide. */
    private fun nextWeChatIntent(waitMillis: Long = 5000): Intent? {
        val end = System.currentTimeMillis() + waitMillis
        do {
            // Runs work posted to the main thread, such as a Glide result that leads to the send.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes what it returns, so a request is never read twice.
            shadowOf(app).nextStartedActivity?.let {
                // Every request must target the WeChat package; any other started activity fails
                // the test here.
                assertEquals("com.tencent.mm", it.component?.packageName)
                return it
            }
            // The short sleep lets background downloads progress between idles; the do-while loop
            // checks at least once even when waitMillis is zero.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return null
    }

    /** Checks the JPEG start-of-image marker, then decodes. */
    private fun decodeJpeg(bytes: ByteArray): Bitmap {
        // copyOf(2) pads a shorter array with zeros, so too few bytes fail this assertion instead
        // of throwing.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
        // Under NATIVE graphics mode this is real decoding, so bytes that are not an image give
        // null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * The !! makes a request without a thumbnail fail the test.
     */
    private fun thumbnail(intent: Intent) = decodeJpeg(intent.getByteArrayExtra("_wxobject_thumbdata")!!)

    @Test
    fun wxLoginShowsToastWithoutWeChatAndSendsAuthRequestWithIt() {
        share.wxLogin(app)
        // The toast is shown through the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle()
        val toast = ShadowToast.getLatestToast()
        assertEquals("您还未安装微信客户端", toast.view!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // No request may reach the system while WeChat is missing.
        assertNull(shadowOf(app).nextStartedActivity)

        installWeChat()
        share.wxLogin(app)
        val intent = nextWeChatIntent()!!
        assertEquals("snsapi_userinfo", intent.getStringExtra("_wxapi_sendauth_req_scope"))
        assertEquals("www.sample-app.example", intent.getStringExtra("_wxapi_sendauth_req_state"))
    }

    @Test
    fun wxShareWithoutIconSendsWebPageWithBundledThumbnailToChat() {
        installWeChat()
        share.wxShare(app, "Title", null, "nick", null)
        val intent = nextWeChatIntent()!!
        assertEquals("Title", intent.getStringExtra("_wxobject_title"))
        assertEquals("华尔兹是一个游戏玩家开黑交流平台", intent.getStringExtra("_wxobject_description"))
        assertEquals("https://www.sample-app.example", intent.getStringExtra("_wxwebpageobject_webpageUrl"))
        // Scene 0 is the WeChat SDK's chat session; the wxShareFriend calls below expect scene 1,
        // the timeline.
        assertEquals(0, intent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
        // With no icon, a thumbnail is still sent, taken from the app's own resources.
        assertNotNull(thumbnail(intent))
    }

    @Test
    fun iconSharesSendDownloadedIconScaledFallBackOnUndecodableIconAndSendNothingWhenDownloadFails() {
        installWeChat()
        val icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        icon.eraseColor(0xFFCC3300.toInt())
        val png = ByteArrayOutputStream().also { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val asked = ArrayList<String>()
        // Port 0 lets the system choose a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            synchronized(asked) { asked.add(exchange.requestURI.path) }
            // a.png is served as a real PNG, text.png as bytes that do not decode, and any other
            // path gets a 404.
            val body = when (exchange.requestURI.path) {
                "/images/icon/a.png" -> png
                "/images/icon/text.png" -> "not an image".toByteArray()
                else -> null
            }
            if (body != null) {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } else {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        val baseUrl = ShareLoginInstance.BASE_URL
        try {
            ShareLoginInstance.BASE_URL = "http://127.0.0.1:${server.address.port}"

            share.wxShareFriend(app, "Title", "https://example.test/p", "nick", "missing.png")
            // A 404 icon must lead to no request at all; the shorter wait keeps the test fast
            // while still giving Glide time.
            assertNull(nextWeChatIntent(1500))
            // The server log shows the download was tried, so the missing request means it was
            // dropped rather than never asked for.
            assertTrue(synchronized(asked) { "/images/icon/missing.png" in asked })

            share.wxShareFriend(app, "Title", "https://example.test/p", "nick", "a.png")
            val intent = nextWeChatIntent()!!
            assertEquals("https://example.test/p", intent.getStringExtra("_wxwebpageobject_webpageUrl"))
            assertEquals(1, intent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
            val thumb = thumbnail(intent)
            // The 40 × 40 source is expected to come out as a 120 × 150 thumbnail.
            assertEquals(120, thumb.width)
            assertEquals(150, thumb.height)

            // An icon that downloads but cannot be decoded still sends, with a fallback thumbnail
            // that is also 120 wide.
            share.wxShare(app, "Title", null, "nick", "text.png")
            val fallback = nextWeChatIntent()!!
            assertEquals(0, fallback.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
            assertEquals(120, thumbnail(fallback).width)
        } finally {
            ShareLoginInstance.BASE_URL = baseUrl
            server.stop(0)
        }
    }

    @Test
    fun wxLoginAfterWxDetachReachesWeChatThroughNewHandle() {
        installWeChat()
        share.wxLogin(app)
        assertNotNull(nextWeChatIntent())
        // After detaching, the next login must still reach WeChat, which the test reads as a new
        // SDK handle being made.
        share.WxDetach()
        share.wxLogin(app)
        assertEquals("snsapi_userinfo", nextWeChatIntent()!!.getStringExtra("_wxapi_sendauth_req_scope"))
    }

    @Test
    fun bmpToByteArrayGivesJpegAndRecyclesOnlyWhenAsked() {
        val kept = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        // false leaves the bitmap usable after its JPEG bytes are taken.
        val bytes = share.bmpToByteArray(kept, false)
        assertFalse(kept.isRecycled)
        // Width 30 survives the JPEG round trip.
        assertEquals(30, decodeJpeg(bytes).width)

        val dropped = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        // true recycles the source bitmap once it has been compressed.
        share.bmpToByteArray(dropped, true)
        assertTrue(dropped.isRecycled)
    }

    @Test
    fun buildTransactionPrefixesTypeToMillis() {
        // Bracketing the calls with before and after allows any millisecond between them, so the
        // test does not depend on timing.
        val before = System.currentTimeMillis()
        val typed = share.buildTransaction("webpage")
        val plain = share.buildTransaction(null)
        val after = System.currentTimeMillis()
        assertTrue(typed.startsWith("webpage"))
        // A typed transaction is the type directly followed by the current millis, with no
        // separator.
        assertTrue(typed.removePrefix("webpage").toLong() in before..after)
        // A null type gives the bare millis.
        assertTrue(plain.toLong() in before..after)
    }
}
