package kr.co.selraria.order.feature.payment

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

import kr.co.selraria.order.feature.agent.SelfHealLock

/**
 * [PaymentPort]의 KSNET 구현 — 키스캣-A 단말을 명시 Intent로 호출.
 *
 * 동작:
 *  1. [KscatTelegram]으로 전문 조립
 *  2. 명시 Intent → 키스캣-A PaymentIntentActivity, `Telegram` Extra로 전문 전달
 *  3. [ActivityResultLauncher]가 Activity 결과를 받아
 *     응답 전문의 `responseTelegram` Extra를 코루틴 결과로 변환
 *  4. 응답의 responseStatus가 'O'이면 [PaymentResult.Approved], 아니면 [PaymentResult.Declined]
 *
 * 단말 미설치/실행 예외는 [PaymentResult.Failed]로 수렴한다(앱을 죽이지 않는다).
 */
class KscatPaymentAdapter(
    activity: ComponentActivity,
    /** 매장 단말기번호(terminalId)를 제공. 미설정이면 결제 불가. */
    private val terminalIdProvider: () -> String?,
) : PaymentPort {

    /**
     * The package manager is captured once so the terminal app's signature can be checked again on
     * every payment call.
     */
    private val packageManager: PackageManager = activity.packageManager

    /**
     * This is the deferred of the payment now waiting on the terminal, or null when none is
     * waiting. A result that arrives while it is null is dropped.
     */
    private var pending: CompletableDeferred<ByteArray?>? = null

    /**
     * True when the waiting call was cancelled after launching the terminal, so the gate and
     * pending stay held until the terminal result arrives or the activity is destroyed.
     */
    private var orphaned = false

    // 단말 Activity 결과를 대기 중인 pending에 전달한다.
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val response = result.data?.getByteArrayExtra("responseTelegram")
        // If the result has no data or no responseTelegram extra, this completes with null, which
        // launchAndAwait turns into "no_response".
        pending?.complete(response)
        releaseOrphaned()
    }

    // Once the activity is destroyed its launcher gets no result, so an orphaned call's gate is
    // released then, and a call cancelled after that is not orphaned.
    private val lifecycle: Lifecycle = activity.lifecycle.apply {
        addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) releaseOrphaned() })
    }

    private fun releaseOrphaned() {
        if (!orphaned) return
        orphaned = false
        pending = null
        KscatGate.exit()
    }

    override suspend fun approve(request: ApproveRequest): PaymentResult {
        // terminalId 가드 — 미설정(빈 값)이면 단말을 호출하지 않는다.
        val terminalId = terminalIdProvider()?.takeIf { it.isNotBlank() }
            ?: return PaymentResult.Failed(TERMINAL_NOT_CONFIGURED)

        // A TRID that is not 12 characters makes the builder throw IllegalArgumentException here.
        // That is outside launchAndAwait's catch, so it reaches the caller instead of becoming
        // Failed.
        val telegram = KscatTelegram.buildApproveRequest(
            terminalId = terminalId,
            trid = request.trid,
            totalAmount = request.totalAmount,
            vat = request.vat,
            supplyAmount = request.supplyAmount,
            taxFreeAmount = request.taxFreeAmount,
        )
        return launchAndAwait(telegram)
    }

    override suspend fun cancel(request: CancelRequest): PaymentResult {
        val terminalId = terminalIdProvider()?.takeIf { it.isNotBlank() }
            ?: return PaymentResult.Failed(TERMINAL_NOT_CONFIGURED)

        // Besides the TRID check, an orgApprovalDate that is not 6 characters throws here, before
        // any terminal call.
        val telegram = KscatTelegram.buildCancelRequest(
            terminalId = terminalId,
            trid = request.trid,
            totalAmount = request.totalAmount,
            vat = request.vat,
            supplyAmount = request.supplyAmount,
            orgApprovalNo = request.orgApprovalNo,
            orgApprovalDate = request.orgApprovalDate,
            taxFreeAmount = request.taxFreeAmount,
            password = request.password,
        )
        return launchAndAwait(telegram)
    }

    /**
     * 단말 Activity를 launcher로 띄우고 응답 전문을 기다린다.
     */
    private suspend fun launchAndAwait(telegram: ByteArray): PaymentResult {
        // 매 호출마다 단말 앱 패키지 서명을 검증해 변조된 앱으로의 전문 전달을 차단한다.
        when (val verdict = KscatIntegrity.verify(packageManager)) {
            is KscatIntegrity.Verdict.Genuine -> Unit
            is KscatIntegrity.Verdict.NotInstalled -> return PaymentResult.Failed("kscat_not_installed")
            is KscatIntegrity.Verdict.Tampered -> {
                Log.e(
                    "KscatPayment",
                    "KSCAT-A 서명 불일치 — 결제 차단. observed=${verdict.sha256}",
                )
                return PaymentResult.Failed(KSCAT_TAMPERED)
            }
        }
        // 셀프치유 진행 중이면 결제하지 않는다.
        if (SelfHealLock.active()) {
            return PaymentResult.Failed(KSCAT_BUSY)
        }
        // 동기 in-flight 게이트 — 단말과의 activity 세션을 직렬화한다. 두 번째 동시 결제는 즉시 busy.
        if (!KscatGate.tryEnter()) {
            // The gate is the last guard. The returns above it never hold the gate, so they need
            // no exit, and a busy return leaves the running call's pending untouched.
            return PaymentResult.Failed(KSCAT_BUSY)
        }
        // 여기부터는 취소를 제외한 어떤 경로로 빠져나가든 finally에서 gate와 pending을 해제한다.
        lastRequest = telegram
        // The deferred is created and published only after the gate is held, so a rejected
        // concurrent call can never replace the waiting one.
        val deferred = CompletableDeferred<ByteArray?>()
        pending = deferred

        val intent = Intent(Intent.ACTION_MAIN).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            addCategory(Intent.CATEGORY_LAUNCHER)
            // The explicit component limits delivery to the KSCAT-A activity whose signature was
            // just verified.
            component = ComponentName(
                "com.ksnet.kscat_a",
                "com.ksnet.kscat_a.PaymentIntentActivity",
            )
            putExtra("Telegram", telegram)
            // The length extra is the whole array including the 4-byte length prefix, so 456 for a
            // telegram built by KscatTelegram.
            putExtra("TelegramLength", telegram.size)
        }

        return try {
            // Any exception from launching is caught below and returned as Failed.
            launcher.launch(intent)

            // This suspends until the launcher callback completes the deferred.
            val response = deferred.await()
            if (response == null) {
                PaymentResult.Failed("no_response")
            } else {
                // 승인 판정 — 응답 전문 오프셋 40의 status 문자가 'O'일 때만 승인.
                val status = KscatTelegram.responseStatus(response)
                // A response of 40 bytes or fewer yields 'F' and so ends up as Declined, not
                // Failed.
                if (status == 'O') {
                    PaymentResult.Approved(rawRequest = telegram, rawResponse = response)
                } else {
                    Log.w(
                        "KscatPayment",
                        "승인 거절 status=$status resp=${android.util.Base64.encodeToString(response, android.util.Base64.NO_WRAP)}",
                    )
                    PaymentResult.Declined(status = status, rawRequest = telegram, rawResponse = response)
                }
            }
        } catch (e: CancellationException) {
            // The terminal may still be processing; releaseOrphaned frees gate and pending later.
            orphaned = lifecycle.currentState != Lifecycle.State.DESTROYED
            throw e
        } catch (e: Exception) {
            // 실행 예외는 모두 Failed로 수렴 — 앱은 죽이지 않는다.
            PaymentResult.Failed(
                reason = e.message ?: "kscat_launch_failed",
                errorClass = e.javaClass.simpleName,
            )
        } finally {
            // 응답/예외 경로로 끝나면 pending과 gate를 해제한다. 취소 시에는 releaseOrphaned가 해제한다.
            if (!orphaned) {
                pending = null
                KscatGate.exit()
            }
        }
    }

    // 마지막으로 단말에 보낸 요청 전문.
    private var lastRequest: ByteArray = ByteArray(0)

    companion object {
        /**
         * 현재 kscat 단말 activity 세션이 진행 중인지 관측용으로 노출.
         * 직렬화의 단일 진실원은 [KscatGate] — 본 값은 거기로 위임한다.
         */
        val inFlight: Boolean
            get() = KscatGate.inFlight

        /** 결제 실패 사유 코드. */
        const val TERMINAL_NOT_CONFIGURED = "terminal_not_configured"
        // Other failure reasons are inline strings ("kscat_not_installed", "no_response",
        // "kscat_launch_failed") or the exception message.
        const val KSCAT_BUSY = "kscat_busy"
        const val KSCAT_TAMPERED = "kscat_tampered"
    }
}
