package kr.co.selraria.order.feature.diagnostics

/**
 * main 스레드 행(hang) 감지 + 리포트 텍스트 조립 로직.
 *
 * 핑을 보내고 응답 시각을 관찰해, 임계(THRESHOLD_MS) 이상 응답이 없으면 행 시작,
 * 다시 응답하면 행 종료로 판정한다. 시각 인자(nowUptime 등)는 uptime 기준.
 */
object HangReport {

    /** main 스레드가 이 시간 이상 응답하지 않으면 행으로 본다. */
    const val THRESHOLD_MS = 5_000L

    /** 핑 간격. */
    const val PING_EVERY_MS = 1_000L

    /** 상태 스냅샷 간격. */
    const val STATE_EVERY_MS = 30_000L

    /** 보관 파일 수 한도 — 최신 5개만 유지. */
    const val MAX_FILES = 5

    /** 파일 하나의 바이트 상한(16KB). 넘으면 잘라낸다. */
    const val MAX_FILE_BYTES = 16 * 1024

    /** [pickBusy]가 골라내는 busy 스레드 수 기본값. */
    const val BUSY_THREADS = 3

    /** busy 스레드별 스택 라인 상한. */
    const val BUSY_STACK_LINES = 12

    /** 행 리포트에 남기는 main 스택 라인 상한. */
    const val MAIN_STACK_LINES = 40

    data class ThreadInfo(val name: String, val state: String, val stack: List<String>)

    /**
     * 트레이스 라인 시퀀스에서 `"main"` 스레드 블록만 잘라낸다.
     *
     * 처음 [maxScan]줄 안에서 `"main"`으로 시작하는 라인을 찾고, 그 뒤로 빈 줄이 나오거나
     * [maxLines]에 닿을 때까지 모은다. 시작 라인을 못 찾으면 null.
     */
    fun mainThreadSectionFrom(
        lines: Sequence<String>,
        maxScan: Int = 1500,
        maxLines: Int = 60,
        maxChars: Int = 8000,
    ): String? {
        val taken = ArrayList<String>()
        var found = false
        for ((index, line) in lines.withIndex()) {
            if (!found) {
                // maxScan only bounds the search for the header; once found, maxLines is the only
                // cap.
                if (index >= maxScan) break
                if (line.startsWith("\"main\"")) {
                    taken.add(line)
                    found = true
                }
            } else {
                // maxLines includes the header line itself.
                if (line.isBlank() || taken.size >= maxLines) break
                taken.add(line)
            }
        }
        /**
         * The maxChars cut can end in the middle of a line.
         */
        return if (found) taken.joinToString("\n").take(maxChars) else null
    }

    /**
     * UTF-8 기준 [maxBytes]를 넘으면 코드포인트 단위로 잘라 끝에 잘림 표시를 붙인다.
     * 잘림 표시까지 포함해 [maxBytes] 안에 들어가도록 자른다.
     */
    fun truncateUtf8(text: String, maxBytes: Int = MAX_FILE_BYTES): String {
        if (text.toByteArray(Charsets.UTF_8).size <= maxBytes) return text
        // The marker is 12 UTF-8 bytes, so with the 16384 default the kept text is at most 16372
        // bytes.
        val budget = maxBytes - "\n…(잘림)".toByteArray(Charsets.UTF_8).size
        val builder = StringBuilder()
        var used = 0
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            // Bytes are counted per code point, so a surrogate pair is never split; a Hangul
            // syllable costs 3 bytes.
            used += String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8).size
            if (used > budget) break
            builder.appendCodePoint(codePoint)
            i += Character.charCount(codePoint)
        }
        return builder.append("\n…(잘림)").toString()
    }

    /**
     * 트레이스 전문에서 `"main"` 스레드 블록만 라인 단위로 잘라낸다.
     *
     * 처음 `"main"`으로 시작하는 라인부터 다음 빈 줄(스레드 사이 구분) 전까지를 취한다.
     * trace가 null/빈 값이거나 `"main"`으로 시작하는 라인이 없으면 null.
     *
     * @param maxLines 라인 상한(기본 60라인). 넘으면 잘라냄.
     * @param maxChars 글자 수 상한(기본 8000).
     * @return main 블록 발췌. 식별 실패 시 null.
     */
    fun mainThreadSection(trace: String?, maxLines: Int = 60, maxChars: Int = 8000): String? {
        if (trace.isNullOrBlank()) return null
        val lines = trace.lines()
        val start = lines.indexOfFirst { it.startsWith("\"main\"") }
        if (start < 0) return null
        // 빈 줄 다음부터는 다른 스레드 — 거기서 끊는다.
        val taken = lines.drop(start).takeWhile { it.isNotBlank() }.take(maxLines)
        return taken.joinToString("\n").take(maxChars)
    }

    /**
     * 스레드 목록에서 main이 아니면서 busy한(RUNNABLE + 스택 비어있지 않음) 스레드를 골라낸다.
     *
     * 정렬(앱 코드 — `kr.co.selraria` — 포함 우선 → 스택 깊이 큰 순) 후 [n]개만 반환.
     *
     * @param n 골라낼 상한.
     * @param exclude 제외할 스레드 이름.
     * @return 필터+정렬된 ≤n개 스레드. 빈 스택 스레드는 제외.
     */
    fun pickBusy(
        all: List<ThreadInfo>,
        n: Int = BUSY_THREADS,
        exclude: Set<String> = emptySet(),
    ): List<ThreadInfo> =
        all
            .asSequence()
            .filter {
                // Main is excluded because hangText prints its stack separately.
                it.name != "main" &&
                    it.name !in exclude &&
                    it.state == "RUNNABLE" &&
                    it.stack.isNotEmpty()
            }
            .sortedWith(
                compareByDescending<ThreadInfo> { t -> t.stack.any { it.contains("kr.co.selraria") } }
                    .thenByDescending { it.stack.size },
            )
            .take(n)
            .toList()

    /** 단말 상태 스냅샷. 수집 실패한 값은 null. */
    data class State(
        val wallMs: Long,
        val availMemMb: Long?,
        val totalMemMb: Long?,
        val lowMemory: Boolean?,
        val heapUsedMb: Long?,
        val heapMaxMb: Long?,
        // 배터리 온도(0.1°C 단위)와 발열 상태.
        val battTempDeciC: Int?,
        val thermalStatus: Int?,
        val wifi: String?,
        // 화면 켜짐/꺼짐.
        val screenOn: Boolean?,
        // 현재 화면 이름.
        val screen: String?,
        // main 스레드의 현재 핑 응답 지연.
        val mainLagMs: Long,
        // 최근 구간에서 관찰된 지연 최댓값.
        val maxLagMs: Long,
        // 마지막으로 main이 핑에 응답한 시각. 0이면 아직 응답 없음.
        val lastHeartbeatOkMs: Long,
        // 누적 hang 횟수.
        val hangs: Int,
    )

    /** 상태 스냅샷 한 줄. */
    fun stateText(s: State, fmt: (Long) -> String): String = buildString {
        append("at=").append(fmt(s.wallMs))
        append(" mem=").append(s.availMemMb ?: "?").append('/').append(s.totalMemMb ?: "?").append("MB")
        if (s.lowMemory == true) append(" LOW")
        append(" heap=").append(s.heapUsedMb ?: "?").append('/').append(s.heapMaxMb ?: "?").append("MB")
        // For example, 372 becomes 37.2C. abs keeps the minus sign out of the decimal digit, so
        // -125 becomes -12.5C.
        s.battTempDeciC?.let { append(" temp=").append(it / 10).append('.').append(kotlin.math.abs(it % 10)).append('C') }
        s.thermalStatus?.let { append(" thermal=").append(it) }
        append(" wifi=").append(s.wifi ?: "?")
        append(" screenOn=").append(s.screenOn ?: "?")
        append(" scr=").append((s.screen ?: "?").take(40))
        append(" mainLag=").append(s.mainLagMs).append("ms")
        append(" max30s=").append(s.maxLagMs).append("ms")
        // 0 means main has not answered any ping yet.
        append(" hbOk=").append(if (s.lastHeartbeatOkMs > 0) fmt(s.lastHeartbeatOkMs) else "-")
        if (s.hangs > 0) append(" hangs=").append(s.hangs)
    }

    /** 행 리포트 본문: 헤더 + 상태 + main 스택 + busy 스레드 스택. */
    fun hangText(
        startedWall: String,
        blockedMs: Long,
        state: String,
        mainStack: List<String>,
        busy: List<ThreadInfo>,
    ): String = buildString {
        append("hang_start=").append(startedWall).append(" blocked=").append(blockedMs).append("ms\n")
        append(state).append('\n')
        append("── main ──\n")
        mainStack.take(MAIN_STACK_LINES).forEach { append(it).append('\n') }
        busy.forEach { t ->
            append("── ").append(t.name).append(" (").append(t.state).append(") ──\n")
            t.stack.take(BUSY_STACK_LINES).forEach { append(it).append('\n') }
        }
    }

    /** 행 종료 라인. */
    fun endLine(endedWall: String, totalMs: Long): String = "hang_end=$endedWall total=${totalMs}ms"

    /**
     * 최신 [keep]개만 남기고 지울 이름들을 돌려준다(순수 함수).
     *
     * 이름순으로 정렬해 뒤쪽 [keep]개를 남기고 앞쪽을 지울 대상으로 고른다.
     */
    fun filesToDelete(names: List<String>, keep: Int = MAX_FILES): List<String> =
        names.sorted().dropLast(keep.coerceAtLeast(0))

    /**
     * 핑 상태로 행 시작/종료를 판정하는 순수 상태 머신. 시각 수집은 [Monitor]가 한다.
     */
    class Detector(private val thresholdMs: Long = THRESHOLD_MS) {
        private var hangStart = 0L
        // 0 is the sentinel for "no hang in progress".
        val inHang: Boolean get() = hangStart != 0L

        /**
         * [nowUptime] 시점에 핑 상태를 평가해 [Event]를 돌려준다.
         *
         * @param pendingSince 응답 대기 시작 시각. 0=대기 없음(응답 완료).
         * @param answeredAt 마지막 응답 시각. 행 종료 시 총 시간 계산에 쓴다.
         */
        @Synchronized
        fun check(nowUptime: Long, pendingSince: Long, answeredAt: Long): Event {
            // 진행 중 (아직 응답 안 옴). 임계가 넘었고 아직 행이 아니면 hang 시작.
            if (pendingSince != 0L) {
                val waited = nowUptime - pendingSince
                // The !inHang guard reports Started once per hang; later ticks of the same stall
                // return None until an answer arrives.
                if (!inHang && waited >= thresholdMs) {
                    // The hang's start is when the unanswered ping went out, not when the
                    // threshold was crossed. For example, a ping sent at 1000 and checked at 6000
                    // gives Started(1000, 5000).
                    hangStart = pendingSince
                    return Event.Started(pendingSince, waited)
                }
                return Event.None
            }
            // 응답 완료. 진행 중 행이었다면 종료.
            if (inHang) {
                // The total runs from the ping that started the hang to the answer, so it includes
                // the threshold wait. The floor at 0 keeps an answer time earlier than hangStart
                // from producing a negative duration.
                val total = (answeredAt - hangStart).coerceAtLeast(0)
                hangStart = 0L
                return Event.Ended(total)
            }
            return Event.None
        }
    }

    /**
     * [Detector] + 핑 발급/응답 매칭을 같은 락 안에서 처리하는 모니터.
     */
    class Monitor(thresholdMs: Long = THRESHOLD_MS) {
        private val detector = Detector(thresholdMs)

        val inHang: Boolean get() = detector.inHang

        /**
         * Written only under the lock; volatile so unsynchronized reads see the latest value.
         */
        @Volatile
        var pendingSince = 0L
            private set

        @Volatile
        var answeredAt = 0L
            private set

        private var seq = 0L

        // 응답 대기 중인 핑의 seq — 일치하지 않는 응답은 무시한다.
        private var pendingSeq = 0L

        /**
         * 행 판정과 새 핑 발급을 한 락 안에서 처리한다.
         * 대기 중인 핑이 없을 때만 새 seq를 발급해 [Tick.postSeq]로 돌려준다.
         */
        @Synchronized
        fun tick(nowUptime: Long, checkHang: Boolean = true): Tick {
            // The check runs before a new ping is issued, so it sees the previous ping's
            // pending/answered state. An answered ping yields Ended on the tick that also sends
            // the next ping.
            val event = if (checkHang) detector.check(nowUptime, pendingSince, answeredAt) else Event.None
            var post: Long? = null
            if (pendingSince == 0L) {
                pendingSeq = ++seq
                // pendingSince must stay nonzero while a ping is pending, so Detector's hangStart,
                // copied from it, never reads as "not in hang".
                pendingSince = nowUptime.coerceAtLeast(1L) // 0=응답완료와 충돌 방지.
                post = pendingSeq
            }
            return Tick(event, post)
        }

        /**
         * 핑 [s]에 대한 응답을 기록한다.
         * @return 대기 중인 핑과 일치하면 대기 시간, 아니면 null.
         */
        @Synchronized
        fun answer(s: Long, nowUptime: Long): Long? {
            // Answers to an older seq, and repeat answers after pendingSince was cleared, return
            // null and change nothing.
            if (s != pendingSeq || pendingSince == 0L) return null
            val total = nowUptime - pendingSince
            answeredAt = nowUptime
            pendingSince = 0L
            return total
        }

        /** [Monitor.tick]의 결과. */
        data class Tick(
            val event: Event,
            // null이면 이번 tick엔 새 핑을 발급하지 않음(이전 핑이 아직 대기 중).
            val postSeq: Long?,
        )
    }

    /**
     * 행 상태 전이 결과.
     *
     * None: 전이 없음. Started: 행 시작. Ended: 응답으로 행 종료.
     */
    sealed class Event {
        object None : Event()
        data class Started(val startedAtUptime: Long, val blockedMs: Long) : Event()

        data class Ended(val totalMs: Long) : Event()
    }
}
