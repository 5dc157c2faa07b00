/*
 * Drives ShareLoginInstance's QQ login and share calls under Robolectric and reads back the
 * requests they leave on the Activity's shadow, which is where the Tencent stub starts QQ for
 * result. All tests use the shared ShareLoginInstance.instance. A login must follow init and is
 * finished by passing the recorded request code and a JSON answer to QqActivityResult, as an
 * Activity would from onActivityResult. The share tests call no init and check only the extras of
 * the intent that was started.
 */
package com.ralrora.lib_share

import android.app.Activity
import android.content.Intent
import com.ralrora.lib_share.entity.QqResultEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QqShareLoginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val share = ShareLoginInstance.instance
    private val base = ShareLoginInstance.BASE_URL

    /**
     * Removes and returns the next recorded request, or null when none is left, so each call uses
     * up one request.
     */
    private fun nextQqRequest() = shadowOf(activity).nextStartedActivityForResult

    @Test
    fun qqLoginStartsOnlyAfterInit() {
        val results = ArrayList<QqResultEntity>()
        // A new ShareLoginInstance that never had init starts no request, so login depends on init
        // having run on that same object.
        ShareLoginInstance().QQlogin(activity) { results.add(it) }
        assertNull(nextQqRequest())

        share.init(activity)
        share.QQlogin(activity) { results.add(it) }
        val started = nextQqRequest()
        // The package and app_id are what the Tencent stub adds to every request; scope is the one
        // value login itself passes.
        assertEquals("com.tencent.mobileqq", started.intent.`package`)
        assertEquals("get_simple_userinfo", started.intent.getStringExtra("scope"))
        assertEquals(ShareLoginInstance.QQ_APP_ID, started.intent.getStringExtra("app_id"))
        // The callback waits for QQ's answer, so starting the request alone delivers nothing.
        assertEquals(0, results.size)
    }

    @Test
    fun qqActivityResultCompletesLoginAndValidSessionStartsNothing() {
        val results = ArrayList<QqResultEntity>()
        share.init(activity)
        share.QQlogin(activity) { results.add(it) }
        val started = nextQqRequest()
        // expires_in is in seconds: the stub keeps now plus 7776000 × 1000 ms (about 90 days), so
        // the session stays valid for the rest of the test.
        val answer = """{"openid":"OPEN1","access_token":"TOKEN1","expires_in":7776000}"""
        // RESULT_OK with a response extra is the only result the stub parses into a completed
        // login; a cancel reaches onCancel and anything else onError.
        share.QqActivityResult(started.requestCode, Activity.RESULT_OK, Intent().putExtra("response", answer))
        assertEquals(listOf(QqResultEntity("OPEN1", "TOKEN1", 7776000)), results)

        // While that session is valid, a second login is expected to start nothing and leave its
        // callback uncalled.
        share.QQlogin(activity) { results.add(it) }
        assertNull(nextQqRequest())
        assertEquals(1, results.size)
    }

    @Test
    fun shareQqSendsBundleWithDefaultsOrGivenValues() {
        share.shareQQ(activity, null, null, "nick", null)
        val defaults = nextQqRequest().intent
        assertEquals(1, defaults.getIntExtra("req_type", -1))
        assertEquals("华尔兹", defaults.getStringExtra("title"))
        assertEquals("华尔兹是一个游戏玩家开黑交流平台", defaults.getStringExtra("summary"))
        assertEquals("https://www.sample-app.example", defaults.getStringExtra("targetUrl"))
        // A null icon gives a fixed logo path under BASE_URL instead of the icon folder.
        assertEquals("$base/static/img/logo_wefun_default.jpg", defaults.getStringExtra("imageUrl"))

        // A bare icon name such as "a.png" is expected under BASE_URL/images/icon/.
        share.shareQQ(activity, "Title", "https://example.test/p", "nick", "a.png")
        val given = nextQqRequest().intent
        assertEquals("com.tencent.mobileqq", given.`package`)
        assertEquals("Title", given.getStringExtra("title"))
        assertEquals("https://example.test/p", given.getStringExtra("targetUrl"))
        assertEquals("$base/images/icon/a.png", given.getStringExtra("imageUrl"))
    }

    @Test
    fun shareQqZoneSendsImageUrlAsListOfOne() {
        // Qzone takes the image as a string list under the same imageUrl key, here holding one
        // item.
        share.shareQQZom(activity, "Title", null, "nick", "a.png")
        val intent = nextQqRequest().intent
        assertEquals(1, intent.getIntExtra("req_type", -1))
        assertEquals("Title", intent.getStringExtra("title"))
        assertEquals(arrayListOf("$base/images/icon/a.png"), intent.getStringArrayListExtra("imageUrl"))

        // An empty icon name falls back to the default logo, just as null does.
        share.shareQQZom(activity, null, null, "nick", "")
        assertEquals(arrayListOf("$base/static/img/logo_wefun_default.jpg"), nextQqRequest().intent.getStringArrayListExtra("imageUrl"))
    }
}
