package kr.co.selraria.order.feature.provisioning

import kr.co.selraria.order.core.network.AuthRevocationInterceptor
import kr.co.selraria.order.core.network.AuthRevocationPolicy
import kr.co.selraria.order.feature.kioskadmin.SessionRetryPolicy
import kr.co.selraria.order.feature.kioskadmin.SessionRetryPolicy.Outcome
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules provisioning rests on: when refusals revoke the key, and when the session is asked again. */
class ProvisioningRulesTest {
    private var clock = 0L
    private var busy = false
    private var revoked = 0
    private val policy = AuthRevocationPolicy(isBusy = { busy }, onRevoked = { revoked++ }, now = { clock })

    /**
     * Each call sets the clock first, so the policy sees the given time. Defaults are a GET 401 on
     * /v1/kiosk/hub.
     */
    private fun reply(at: Long, code: Int = 401, method: String = "GET", path: String = "/v1/kiosk/hub") {
        clock = at
        policy.observe(method, path, code)
    }

    @Test fun threeRefusalsFiveSecondsApartRevokeOnce() {
        // Refusals closer than 5 s count once: 0, 3 and 5 s make two.
        reply(0); reply(3_000); reply(5_000)
        assertEquals(0, revoked)
        // 0, 5 and 10 s make three refusals 5 s apart, which revokes.
        reply(10_000)
        assertEquals(1, revoked)
        // The streak starts over after revoking.
        reply(15_000); reply(20_000)
        assertEquals(1, revoked)
    }

    @Test fun onlyAuthRefusalsCountAndSuccessResetsTheStreak() {
        reply(0); reply(5_000)
        reply(10_000, code = 200)
        // After the 200 this is the first refusal of a new streak.
        reply(15_000)
        assertEquals(0, revoked)
        // 5xx, a POST's 403 and a 403 outside /v1/kiosk/ are not refusals of the key; nor do they reset.
        reply(20_000, code = 500)
        reply(25_000, code = 403, method = "POST", path = "/v1/kiosk/orders")
        reply(30_000, code = 403, path = "/v1/tablets/tab-101/heartbeat")
        assertEquals(0, revoked)
        reply(35_000, code = 403, path = "/v1/kiosk/session")
        assertEquals(0, revoked)
        // 15, 35 and 40 s make three refusals at least 5 s apart.
        reply(40_000)
        assertEquals(1, revoked)
    }

    @Test fun aPaymentInProgressDefersTheRevocation() {
        busy = true
        // Four spaced refusals while busy revoke nothing.
        reply(0); reply(5_000); reply(10_000); reply(15_000)
        assertEquals(0, revoked)
        busy = false
        // The next refusal revokes at once, even within 5 s.
        reply(16_000)
        assertEquals(1, revoked)
    }

    @Test fun onlyRequestsSentWithAKeyCount() {
        var hasKey = false
        // The second interceptor answers 403 itself, so no request leaves the process.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthRevocationInterceptor(keyPresent = { hasKey }, policy = policy))
            .addInterceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(403).message("Forbidden")
                    .body("".toResponseBody()).build()
            }
            .build()
        fun call(at: Long) {
            clock = at
            client.newCall(Request.Builder().url("http://127.0.0.1/v1/kiosk/hub").build()).execute().close()
        }
        // A device still being provisioned is refused all the time; that revokes nothing.
        call(0); call(5_000); call(10_000)
        assertEquals(0, revoked)
        hasKey = true
        // With a key, three refusals 5 s apart revoke once.
        call(15_000); call(20_000); call(25_000)
        assertEquals(1, revoked)
    }

    @Test fun sessionRetryOutcomesAndDelays() {
        assertEquals(Outcome.FAILED, SessionRetryPolicy.outcomeOf(false, "store-cvs"))
        // A blank store id counts as no convenience store.
        assertEquals(Outcome.NO_CONVENIENCE, SessionRetryPolicy.outcomeOf(true, " "))
        assertEquals(Outcome.OK, SessionRetryPolicy.outcomeOf(true, "store-cvs"))

        assertNull(SessionRetryPolicy.nextDelayMs(Outcome.OK, 0))
        // 2, 5, 15, 30 s, then one minute after a failure and five after a session without a store.
        assertEquals(listOf(2_000L, 5_000L, 15_000L, 30_000L, 60_000L, 60_000L), (0..5).map { SessionRetryPolicy.nextDelayMs(Outcome.FAILED, it) })
        assertEquals(300_000L, SessionRetryPolicy.nextDelayMs(Outcome.NO_CONVENIENCE, 4))
        // A negative attempt gets the first delay.
        assertEquals(2_000L, SessionRetryPolicy.nextDelayMs(Outcome.FAILED, -1))
        // ±20 % jitter, clamped.
        assertEquals(4_000L, SessionRetryPolicy.nextDelayMs(Outcome.FAILED, 1, 0.0))
        assertEquals(6_000L, SessionRetryPolicy.nextDelayMs(Outcome.FAILED, 1, 1.0))
        assertEquals(6_000L, SessionRetryPolicy.nextDelayMs(Outcome.FAILED, 1, 7.0))
    }
}
