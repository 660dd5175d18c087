/*
 * Two Compose dialogs for kiosk administration. One is a PIN prompt that hands a four-character
 * PIN to a caller-supplied verifier and shows whichever PinFailure the verifier reports back. The
 * other is an admin sheet that edits the device key and shows FCM, topic, guard and self-recovery
 * status. It also offers key saving, sync, lock toggling, and exits to system settings or another
 * launcher. Both dialogs take a t lookup whose default simply returns the Korean fallback text.
 * The sheet never changes the lock flag itself: it reads kioskLocked and asks the caller to flip
 * it through onToggleKiosk, after first pausing DeviceGuard.
 */
package kr.co.selraria.order.feature.kioskadmin

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kr.co.selraria.order.core.fcm.FcmReceiptLog
import kr.co.selraria.order.core.fcm.FcmTokenRegistrar
import kr.co.selraria.order.core.fcm.KioskTopics
import kr.co.selraria.order.feature.agent.AccessibilityAgent
import kr.co.selraria.order.feature.guard.AppRevive
import kr.co.selraria.order.feature.guard.DeviceAlarm
import kr.co.selraria.order.feature.guard.DeviceGuard
import kr.co.selraria.order.feature.provisioning.HomeLauncher

/**
 * Closing on a correct PIN is left to onVerify's caller; this dialog only reacts to failures
 * passed to the onFail callback.
 */
@Composable
internal fun PinDialog(
    onVerify: (pin: String, onFail: (PinFailure) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    t: (key: String, default: String) -> String = { _, default -> default },
) {
    // Never longer than four characters, because the text field's onValueChange drops longer
    // edits.
    var pin by remember { mutableStateOf("") }
    // Only the onFail callback sets this, so a shown message stays until the verifier reports
    // another failure or the dialog leaves composition.
    var failure by remember { mutableStateOf<PinFailure?>(null) }

    // Confirm is enabled only at exactly four characters. On failure, the callback records the
    // reason and empties pin, which disables confirm again until four new characters are typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(enabled = pin.length == 4, onClick = { onVerify(pin) { failure = it; pin = "" } }) {
                Text(t("kiosk.admin.pinConfirm", "확인"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("kiosk.admin.cancel", "취소")) } },
        title = { Text(t("kiosk.admin.pinTitle", "관리자 PIN")) },
        text = {
            Column {
                // Edits that would exceed four characters are ignored whole; for example, pasting
                // "12345" keeps the previous value. There is no digit-only filter here.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { if (it.length <= 4) pin = it },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // Each of the five failure kinds maps to its own text key, with the second
                // argument being what the default t shows.
                failure?.let {
                    Text(
                        text = when (it) {
                            is PinFailure.Wrong -> t("kiosk.admin.pinInvalid", "PIN이 올바르지 않습니다")
                            is PinFailure.Locked -> t("kiosk.admin.pinLocked", "시도 횟수를 초과했습니다. 잠시 후 다시 시도해 주세요")
                            is PinFailure.OfflineLocked -> t("kiosk.admin.pinOfflineLocked", "시도 횟수를 초과했습니다. 네트워크가 연결되면 다시 시도할 수 있습니다")
                            is PinFailure.OfflineNoCache -> t("kiosk.admin.pinOfflineNoCache", "네트워크에 연결되어 있지 않아 PIN을 확인할 수 없습니다")
                            is PinFailure.SitePinNotConfigured -> t("kiosk.admin.pinNotConfigured", "이 숙소에 관리자 PIN이 설정되지 않았습니다. 본사에 문의해 주세요")
                        },
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
    )
}

/** 관리자 전용 다이얼로그: 기기 키 입력, 동기화, 잠금·감시 제어. */
@Composable
internal fun KioskAdminSheet(
    initialKey: String?,
    tabletId: String?,
    kioskLocked: Boolean,
    onSaveKey: (String) -> Unit,
    onForceSync: () -> Unit,
    onToggleKiosk: () -> Unit,
    onClose: () -> Unit,
    t: (key: String, default: String) -> String = { _, default -> default },
) {
    // Seeded once from initialKey; remember has no key, so a different initialKey does not reset
    // the field while the dialog stays composed.
    var keyInput by remember { mutableStateOf(initialKey ?: "") }
    // 바탕화면으로 쓸 다른 런처를 열지 못했는지. true 이면 다이얼로그를 닫지 않고 안내문을 보인다.
    // "닫기" TextButton 은 confirmButton 자리에 둔다.
    var homeFailed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(t("kiosk.admin.close", "닫기")) } },
        title = { Text(t("kiosk.admin.title", "키오스크 관리")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A null tabletId shows the unregistered label instead of an id.
                Text(
                    "${t("kiosk.admin.device", "단말")}: ${tabletId ?: t("kiosk.admin.unregistered", "미등록")}",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = keyInput,
                    onValueChange = { keyInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(t("kiosk.admin.deviceKey", "기기 키")) },
                    singleLine = true,
                )
                // FCM 토큰 등록 상태.
                Text(
                    "FCM: ${FcmTokenRegistrar.status}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // 키오스크가 직접 기록한 푸시 수신 요약.
                Text(
                    "수신: ${FcmReceiptLog.summary(LocalContext.current)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // 구독 중인 FCM 토픽 요약.
                Text(
                    "토픽: ${KioskTopics.summary(LocalContext.current)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // 자동 감시(DeviceGuard) 상태: 일시정지 여부와 현재 이상 사유.
                val guardContext = LocalContext.current
                // Read from DeviceGuard only on first composition. After that, the button handlers
                // set it directly so the label follows without re-reading.
                var guardPaused by remember { mutableStateOf(DeviceGuard.isPaused(guardContext)) }
                // Taken fresh on each recomposition of this block and only rendered, never
                // modified.
                val reasons = DeviceAlarm.activeReasonsSnapshot()
                // With the default t, a paused guard and reasons A and B give "감시: 일시정지 · A,B".
                // With no reasons, the " · " part is left out.
                val guardLine = buildString {
                    append(t("kiosk.admin.guard", "감시"))
                    append(": ")
                    append(
                        if (guardPaused) {
                            t("kiosk.admin.guardPaused", "일시정지")
                        } else {
                            t("kiosk.admin.guardOn", "동작")
                        },
                    )
                    if (reasons.isNotEmpty()) {
                        append(" · ")
                        append(reasons.joinToString(","))
                    }
                }
                Text(guardLine, style = MaterialTheme.typography.bodySmall)
                // 자가복구(AppRevive)가 화면까지 되살릴 수 있는지. 안 되면 '다른 앱 위에 표시' 권한이 필요하다.
                val reviveOk = AppRevive.canBringUp(guardContext)
                // Shown in the error color when AppRevive.canBringUp is false, pointing to the
                // missing overlay permission.
                Text(
                    "${t("kiosk.admin.revive", "자가복구")}: ${if (reviveOk) t("kiosk.admin.reviveFull", "화면까지 복구") else t("kiosk.admin.revivePartial", "알림만 — '다른 앱 위에 표시' 필요")}",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (reviveOk) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The key is trimmed before saving, and the button is disabled for blank
                    // input, so a whitespace-only key is never passed to onSaveKey.
                    Button(onClick = { onSaveKey(keyInput.trim()) }, enabled = keyInput.isNotBlank()) {
                        Text(t("kiosk.admin.saveKey", "키 저장"))
                    }
                    // onForceSync is called directly; this dialog shows no progress or result for
                    // it.
                    Button(onClick = onForceSync) { Text(t("kiosk.admin.forceSync", "동기화")) }
                    // 잠금을 풀면 감시도 일시정지하고, 다시 잠그면 감시를 재개한다.
                    Button(onClick = {
                        DeviceGuard.setPaused(guardContext, kioskLocked)
                        guardPaused = kioskLocked
                        onToggleKiosk()
                    }) { Text(if (kioskLocked) t("kiosk.admin.unlock", "잠금 해제") else t("kiosk.admin.lock", "잠금")) }
                }
                // Both exit buttons below share a preamble: if locked, pause DeviceGuard, update
                // the local label, then ask the caller to unlock; then pause the accessibility
                // guard.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // 설정: 잠금 중이면 먼저 풀고, 접근성 감시를 잠시 멈춘 뒤 시스템 설정을 연다.
                    Button(onClick = {
                        if (kioskLocked) {
                            // The pause flag and the label are set before onToggleKiosk, matching
                            // the order used by the lock button above.
                            DeviceGuard.setPaused(guardContext, true)
                            guardPaused = true
                            onToggleKiosk()
                        }
                        AccessibilityAgent.pauseGuard(guardContext)
                        runCatching {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity
                            // context. runCatching swallows any launch error, and the dialog
                            // closes either way.
                            guardContext.startActivity(
                                Intent(android.provider.Settings.ACTION_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        onClose()
                    }) { Text(t("kiosk.admin.openSettings", "설정")) }
                    // 바탕화면: 잠금 중이면 먼저 풀고 다른 런처를 연다.
                    // 열 런처가 없으면 다이얼로그를 닫지 않고 안내문을 보인다.
                    Button(onClick = {
                        if (kioskLocked) {
                            // Same unlock preamble as the settings button, so even a failed
                            // launcher attempt leaves the kiosk unlocked and the guards paused.
                            DeviceGuard.setPaused(guardContext, true)
                            guardPaused = true
                            onToggleKiosk()
                        }
                        AccessibilityAgent.pauseGuard(guardContext)
                        homeFailed = !HomeLauncher.openOtherLauncher(guardContext)
                        if (!homeFailed) {
                            // The dialog closes only when HomeLauncher reports success. On failure
                            // it stays open so the message below can be read.
                            onClose()
                        }
                    }) { Text(t("kiosk.admin.openHome", "바탕화면")) }
                }
                // Recomputed on every press of the home button, so a later successful attempt
                // clears this message before closing.
                if (homeFailed) {
                    Text(
                        t(
                            "kiosk.admin.openHomeFailed",
                            "이 기기에는 바탕화면으로 쓸 다른 런처가 없습니다",
                        ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shown whenever the caller reports the kiosk unlocked, including right after a
                // failed launcher attempt has released the lock.
                if (!kioskLocked) {
                    Text(
                        t(
                            "kiosk.admin.relockReminder",
                            "점검이 끝나면 잠금을 다시 걸어 주세요. 바탕화면에서는 주문앱 아이콘으로 돌아옵니다.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
