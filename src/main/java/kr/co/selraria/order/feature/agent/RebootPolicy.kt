package kr.co.selraria.order.feature.agent

import kotlin.math.abs

/**
 * 원격 재부팅 명령의 결과 판정 (순수).
 *
 * 재부팅을 요청하기 전에 [Marker]를 남기고, 프로세스가 다시 뜬 뒤 부팅 시각(벽시계 기준)이 바뀌었는지로
 * 재부팅 여부를 판정한다.
 */
object RebootPolicy {
    /** 재부팅 요청 기록: 명령 id, 요청 당시 부팅 시각, 요청 시각. */
    data class Marker(val commandId: String, val bootWallMs: Long, val atMs: Long)

    /**
     * REBOOTED means the boot time moved. WAITING means it is still within WAIT_MS. NOT_REBOOTED
     * means neither.
     */
    enum class MarkerVerdict { REBOOTED, WAITING, NOT_REBOOTED }

    /** 부팅 시각 비교 여유. 벽시계 보정으로 생기는 작은 차이는 같은 부팅으로 본다. */
    const val BOOT_WALL_SLACK_MS: Long = 120_000L

    /** 부팅 시각이 그대로여도 요청 뒤 이 시간까지는 재부팅을 기다린다. */
    const val WAIT_MS: Long = 10 * 60_000L

    /**
     * The boot-time check runs first, so a changed boot counts as rebooted whatever the age.
     */
    fun judge(marker: Marker, bootWall: Long, now: Long): MarkerVerdict {
        // Example: a stored boot of 1_000_000 and a current boot of 1_100_000 differ by 100_000,
        // which is within the slack, so this is the same boot.
        if (abs(bootWall - marker.bootWallMs) > BOOT_WALL_SLACK_MS) return MarkerVerdict.REBOOTED
        val age = now - marker.atMs
        // A negative age (the clock went back) or an age of WAIT_MS or more gives NOT_REBOOTED.
        return if (age in 0 until WAIT_MS) MarkerVerdict.WAITING else MarkerVerdict.NOT_REBOOTED
    }

    /** 재부팅 실패 ack 문구. */
    fun failedNote(reason: String): String = "reboot_failed: $reason"
}

/** 검증형 재부팅 요청의 결과. */
sealed class RebootOutcome {
    /** 시스템 종료 신호를 받았다. */
    object ShuttingDown : RebootOutcome()

    /** 요청은 받아들여졌으나 종료 신호는 아직 없다. */
    object RequestedOnly : RebootOutcome()

    /** 접근성 서비스가 답하지 않았다. */
    object NoAnswer : RebootOutcome()

    /**
     * The reason text goes into the failure note built by failedNote.
     */
    data class Failed(val reason: String) : RebootOutcome()
}
