/*
 * Decides, for each remote command type, whether running it will end this process and which note
 * to report in place of a normal result.
 */
package kr.co.selraria.order.feature.agent

/**
 * Unknown types give false, as do known types whose capability flag is off.
 */
fun willSelfTerminate(commandType: String, canReboot: Boolean, canRestartApp: Boolean): Boolean =
    when (commandType) {
        "reboot" -> canReboot
        "revive", "restart_app" -> canRestartApp
        else -> false
    }

fun selfTerminationNote(commandType: String, canBringUpInBackground: Boolean): String? =
    when (commandType) {
        "reboot" -> "재부팅을 요청했다 — 실제 재시작 여부는 다음 heartbeat 로 확인한다"
        "revive", "restart_app" -> if (canBringUpInBackground)
            "앱 재시작을 요청했다 — 복귀는 다음 heartbeat 로 확인한다"
        else
            "앱 재시작을 요청했다 — '다른 앱 위에 표시'가 꺼져 있어 화면 복귀가 늦거나 투숙객이 복구 알림을 눌러야 할 수 있다"
        else -> null
    }
