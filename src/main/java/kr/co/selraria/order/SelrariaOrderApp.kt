/*
 * Starts each app process. The crash recorder is installed first in every process, and a process
 * whose name ends in ":agent" stops there. The main process then loads last run's crash result and
 * run-state snapshot and asks DexHealPolicy whether to only report repeated VerifyError-type
 * crashes or to reinstall itself on a background thread under SelfHealLock. It then publishes the
 * lazily created diagnostic log, forwards earlier crash and ANR reports, and starts hang watching,
 * boot recording, Firebase, alerts, the device guard and revive scheduling.
 */
package kr.co.selraria.order

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kr.co.selraria.order.core.fcm.FcmSetup
import kr.co.selraria.order.core.notify.GuestChime
import kr.co.selraria.order.core.notify.InquiryAlertCenter
import kr.co.selraria.order.feature.agent.SelfHealLock
import kr.co.selraria.order.feature.agent.SilentAppUpdater
import kr.co.selraria.order.feature.diagnostics.AppErrorReport
import kr.co.selraria.order.feature.diagnostics.BootRecorder
import kr.co.selraria.order.feature.diagnostics.CrashRecorder
import kr.co.selraria.order.feature.diagnostics.DexHealPolicy
import kr.co.selraria.order.feature.diagnostics.DiagnosticLog
import kr.co.selraria.order.feature.diagnostics.DiagnosticsHolder
import kr.co.selraria.order.feature.diagnostics.HangWatch
import kr.co.selraria.order.feature.diagnostics.RunState
import kr.co.selraria.order.feature.guard.AppRevive
import kr.co.selraria.order.feature.guard.DeviceGuard
import kr.co.selraria.order.feature.payment.KscatGate
import kr.co.selraria.order.feature.search.VoiceVolumeStore

@HiltAndroidApp(Application::class)
class SelrariaOrderApp : Hilt_SelrariaOrderApp() {
    // 진단 로그는 실제로 쓸 때 꺼내도록 Lazy 로 주입.
    @Inject lateinit var diagnostics: Lazy<DiagnosticLog>

    override fun onCreate() {
        super.onCreate()
        // 크래시 핸들러는 에이전트 프로세스를 포함해 가장 먼저 설치.
        CrashRecorder.install(this)
        if (isAgentProcess()) return

        SelfHealLock.init(this)
        val result = CrashRecorder.collectOnStart(this)
        // The snapshot is taken before RunState.onProcessStart runs, so the heal decision below
        // works from what was saved before this start.
        val snapshot = RunState.load(this)
        RunState.onProcessStart(this)
        KscatGate.onChange = { paying -> RunState.setPaying(paying) }
        // A restore failure is ignored so that start-up continues.
        runCatching { VoiceVolumeStore.restore(this) }

        // 첫 인자 false: 자기 재설치는 기본 꺼짐.
        val mode = DexHealPolicy.startMode(
            false, result?.dexCorrupt == true, result?.dexHealWould == true,
        )
        // REPORT_ONLY only sends a budgeted report telling whether a reinstall would have been
        // attempted. A null result shows as false.
        if (mode == DexHealPolicy.StartMode.REPORT_ONLY) {
            runCatching {
                AppErrorReport.sendCrashBudgeted(
                    this, diagnostics.get(), "APP_CRASH dex_heal", "app_error:dex_heal_would",
                    "VerifyError 류 다운 감지 — 자기 재설치 꺼짐(기본), 재설치·업데이트 화면 없음. " +
                        "켜져 있었다면 재설치 대상=${result?.dexHealWould == true} " +
                        "screen=${snapshot.screen ?: "기록없음"} paying=${snapshot.paying ?: "기록없음"}",
                )
            }
        }
        if (mode == DexHealPolicy.StartMode.HEAL) {
            val now = System.currentTimeMillis()
            // HEAL first asks whether the device has rebooted since the last healthy run. It then
            // checks whether the saved screen, the payment state and any in-flight KSNET payment
            // allow a reinstall now, and if not it only reports why.
            val rebootedSinceHealthyRun = DexHealPolicy.rebootedSinceHealthyRun(
                snapshot.okVersion, snapshot.okBootCount, snapshot.okBootWall, 20389,
                RunState.bootCount(this), RunState.bootWall(),
            )
            if (!DexHealPolicy.startHealAllowed(
                    rebootedSinceHealthyRun, snapshot.screen, snapshot.paying, snapshot.payingAt,
                    KscatGate.inFlight, now,
                )
            ) {
                reportDexHeal(
                    "VerifyError 반복 → 자기 재설치 안 함(조건 밖: 정상실행후재부팅=$rebootedSinceHealthyRun " +
                        "screen=${snapshot.screen ?: "기록없음"} paying=${snapshot.paying ?: "기록없음"})",
                )
            } else {
                val updater = SilentAppUpdater(this)
                val canInstallUnattended = updater.canInstallUnattended()
                // The attempt is marked even when unattended install is impossible. The report
                // names the first failing condition, with the attempt record checked before
                // install capability.
                val markDexHealAttempt = CrashRecorder.markDexHealAttempt(this)
                reportDexHeal(
                    "VerifyError 반복 → 자기 재설치 " + when {
                        !markDexHealAttempt -> "안 함(기록 실패)"
                        !canInstallUnattended -> "못 함(무인 설치 불가 — 현장 재설치 필요)"
                        else -> "시작"
                    },
                )
                // The lock must be taken before the reinstall thread starts, and if begin fails
                // nothing is installed. While the lock is held, MainActivity shows only its
                // waiting screen.
                if (markDexHealAttempt && canInstallUnattended && !SelfHealLock.begin(this)) {
                    reportDexHeal("자기 재설치 안 함(잠금 기록 실패)")
                } else if (markDexHealAttempt && canInstallUnattended) {
                    val thread = Thread({
                        // Runs the blocking reinstall on a daemon thread and stores its session in
                        // the lock. On failure the lock is released so the activity loads normally
                        // again.
                        if (!updater.reinstallSelfBlocking { session -> SelfHealLock.setSession(this, session) }) {
                            SelfHealLock.end(this)
                            reportDexHeal("자기 재설치 세션 시작 실패")
                        }
                    }, "dex-heal")
                    thread.isDaemon = true
                    thread.start()
                }
            }
        }

        // 진단 기록 시작 실패가 앱 시작을 막지 않도록 격리.
        runCatching {
            // The log is created here on first use. A null result records app_started with null
            // fields and sends no earlier reports.
            val log = diagnostics.get()
            DiagnosticsHolder.current = log
            log.record("app_started", errorType = result?.errorType, detail = result?.detail)
            result?.reports?.forEach { (type, body) ->
                AppErrorReport.sendCrashBudgeted(this, log, "APP_CRASH prev", type, body)
            }
            result?.anrMain?.let { anrMain ->
                val thread = Thread({
                    runCatching {
                        // anrMain is called on its own daemon thread, so reading the ANR data
                        // stays off the main thread. Each entry is sent only while
                        // HangWatch.allowReport permits it.
                        for ((type, body) in anrMain()) {
                            if (HangWatch.allowReport()) {
                                AppErrorReport.sendCrashBudgeted(this, log, "APP_ANR main", type, body)
                            }
                        }
                    }
                }, "anr-main-report")
                thread.isDaemon = true
                thread.start()
            }
        }.onFailure { Log.w("Diagnostics", "진단 기록 시작 실패", it) }

        // A failure to start hang watching is ignored.
        runCatching { HangWatch.start(this) }
        BootRecorder.onAppStart(this)
        Log.i("Fcm", "Firebase 초기화: ${FcmSetup.initialize(this)} (projectId=YOUR_FIREBASE_PROJECT_ID)")
        GuestChime.init(this)
        InquiryAlertCenter.init(this)
        DeviceGuard.start(this)
        AppRevive.schedule(this)
    }

    private fun reportDexHeal(body: String) {
        // Wrapped so that neither creating the log nor sending the report can break onCreate.
        runCatching {
            AppErrorReport.sendCrashBudgeted(
                this, diagnostics.get(), "APP_CRASH dex_heal", "app_error:dex_heal", body,
            )
        }
    }

    /** 이 프로세스가 에이전트(:agent) 프로세스인가. */
    private fun isAgentProcess(): Boolean {
        // From Android P the process name is read directly. Earlier versions search the running
        // processes for this pid, and a null name counts as the main process.
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val pid = android.os.Process.myPid()
            (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }
        return name != null && name.endsWith(":agent")
    }
}
