package kr.co.selraria.order.feature.idlead

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 광고 소재 로컬 캐시.
 *
 * 광고 목록의 contentUrl을 백그라운드로 다운로드해 [dir]에 보관하고, 다운로드가 끝난
 * 소재만 `file://` 로컬 URL로 재생 목록에 넣는다.
 *
 * 설계:
 * - 파일명은 adId + contentUrl의 SHA-256 접두어 → 소재 URL이 바뀌면 새 파일로 다시 받는다.
 * - 다운로드는 `.part` 임시파일 → 완료 시 rename. 크기가 맞지 않는 파일은 폐기한다.
 * - 소재 목록이 바뀌면 재시도 상태를 정리한다. 실패 소재는 지수 백오프(10분→6시간),
 *   404/410은 재시도하지 않는다.
 * - 현재 목록에 없는 파일은 동기화 때 삭제한다.
 * - 용량: [RESERVE_BYTES] 미만 여유 공간이면 신규 다운로드를 시작하지 않는다.
 *
 * 동기화는 [io] 디스패처에서 동작한다.
 */
class AdMediaStore(
    private val dir: File,
    private val fetcher: AdFetcher,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val usableSpace: () -> Long = { dir.usableSpace },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val log: (String) -> Unit = {},
) {

    /** 소재별 재시도 상태 (메모리 한정 — 프로세스 재시작 시 리셋). */
    data class Failure(val count: Int, val nextAttemptAt: Long, val gaveUp: Boolean)

    private val _ready = MutableStateFlow<Map<String, File>>(emptyMap())

    /** fileName → 로컬 캐시 파일. 다운로드가 완료된 소재만 담긴다. */
    val ready: StateFlow<Map<String, File>> = _ready

    private val wanted = MutableStateFlow<List<AdSlide>?>(null)
    private val kick = MutableStateFlow(0)
    private val mutex = Mutex()
    private val failures = HashMap<String, Failure>()
    private var lastSignature: Set<String>? = null

    /** 현재 전체 소재 목록을 넣는다. 목록이 바뀌면 워치독이 다시 동기화한다. */
    fun update(slides: List<AdSlide>) {
        wanted.value = slides
    }

    /** 다운로드된 소재만 로컬 file:// URL로 바꿔 돌려준다 (미다운로드 소재는 재생 제외). */
    fun playable(slides: List<AdSlide>, ready: Map<String, File> = _ready.value): List<AdSlide> =
        slides.mapNotNull { slide ->
            ready[fileNameFor(slide)]?.let { slide.copy(contentUrl = "file://${it.absolutePath}") }
        }

    /**
     * 로컬 캐시 재생이 실패했다(손상 파일 등). 해당 파일을 폐기하고 실패로 기록한 뒤
     * 재동기화를 유도한다.
     */
    fun reportBroken(localUrl: String) {
        // Accepts both `/` and `\` separators and keeps only the file name.
        val name = localUrl.substringAfterLast('/').substringAfterLast('\\')
        _ready.value = _ready.value - name
        File(dir, name).delete()
        recordFailure(name, gaveUp = false)
        // Bumping the counter re-runs the sync even when the list is unchanged.
        kick.value = kick.value + 1
    }

    /** 동기화 워치독. 목록이나 트리거가 바뀌면 진행 중인 동기화를 취소하고 다시 시작한다. */
    fun start(scope: CoroutineScope): Job = scope.launch {
        // filterNotNull holds off syncing until the first update call.
        combine(wanted.filterNotNull(), kick) { list, _ -> list }.collectLatest { list ->
            while (true) {
                val result = runCatching { syncOnce(list) }
                // runCatching also catches cancellation, so it is rethrown here; otherwise
                // collectLatest could not cancel this loop when a new list or kick arrives.
                result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                val nextAt = result.getOrElse {
                    now() + MIN_BACKOFF_MS // 예상 못 한 예외 — 자가 복구되게 주기적으로 재시도
                } ?: break // 할 일이 없으면 다음 목록 변경/트리거까지 대기
                // Waits at least 1 second, even if the deadline has already passed.
                delay((nextAt - now()).coerceAtLeast(1_000))
            }
        }
    }

    /**
     * 1회 동기화 패스: signature 정리 → 데드라인 도래한 미보유 소재를 순차 다운로드.
     * @return 다음 재시도가 필요한 가장 이른 시각, 또는 null(대기 중인 재시도 없음).
     */
    suspend fun syncOnce(slides: List<AdSlide>): Long? = mutex.withLock {
        withContext(io) {
            dir.mkdirs()
            // 같은 파일명으로 모이는 소재는 처음 것만 남긴다.
            val byName = LinkedHashMap<String, AdSlide>()
            for (slide in slides) byName.putIfAbsent(fileNameFor(slide), slide)
            val signature = byName.keys.toSet()

            // failures is also changed by reportBroken outside the mutex, so every access locks on
            // the map.
            synchronized(failures) {
                // 광고 목록이 실제로 바뀐 경우에만 재시도 상태를 정리한다.
                if (signature != lastSignature) {
                    lastSignature = signature
                    // Retry state is keyed by file name, so entries for names no longer listed are
                    // discarded.
                    failures.keys.retainAll(signature)
                    // Given-up entries are dropped only when the list changes, so a 404/410 source
                    // gets one more try after an ad list update.
                    failures.entries.removeAll { it.value.gaveUp }
                }
            }
            // 고아 파일 GC: 현재 광고에 없는 소재 + 남은 .part 조각 정리
            dir.listFiles()?.forEach { f -> if (f.name !in signature) f.delete() }

            // Publishes before downloading, so removed sources leave ready and files already on
            // disk stay playable.
            publish(signature)

            var earliest: Long? = null
            for ((name, slide) in byName) {
                coroutineContext.ensureActive()
                val target = File(dir, name)
                // A zero-length file counts as missing and is downloaded again.
                if (target.isFile && target.length() > 0L) continue // 이미 보유

                val f = synchronized(failures) { failures[name] }
                if (f != null && f.gaveUp) continue
                if (f != null && f.nextAttemptAt > now()) {
                    earliest = min(earliest ?: Long.MAX_VALUE, f.nextAttemptAt)
                    continue
                }

                val result = downloadOne(slide.contentUrl, target)
                if (result == Result.OK) {
                    synchronized(failures) { failures.remove(name) }
                    publish(signature)
                } else {
                    val fail = recordFailure(name, gaveUp = result == Result.NOT_FOUND)
                    log("광고 소재 받기 실패 ${slide.adId}: $result (${fail.count}회)")
                    if (!fail.gaveUp) earliest = min(earliest ?: Long.MAX_VALUE, fail.nextAttemptAt)
                    if (result == Result.NO_SPACE) {
                        // 여유 공간 부족 — 남은 소재도 동일하니 전부 백오프만 걸고 중단.
                        byName.keys.forEach { other ->
                            if (!File(dir, other).isFile && other != name) {
                                val backoff = recordFailure(other, gaveUp = false)
                                earliest = min(earliest ?: Long.MAX_VALUE, backoff.nextAttemptAt)
                            }
                        }
                        break
                    }
                }
            }
            earliest
        }
    }

    private fun publish(signature: Set<String>) {
        val map = signature
            .map { File(dir, it) }
            .filter { it.isFile && it.length() > 0L }
            .associateBy { it.name }
        _ready.value = map
    }

    private fun recordFailure(name: String, gaveUp: Boolean): Failure = synchronized(failures) {
        val count = (failures[name]?.count ?: 0) + 1
        Failure(
            count = count,
            nextAttemptAt = if (gaveUp) Long.MAX_VALUE else now() + backoffMillis(count),
            gaveUp = gaveUp,
        ).also { failures[name] = it }
    }

    enum class Result { OK, FAILED, NOT_FOUND, NO_SPACE }

    private suspend fun downloadOne(url: String, target: File): Result {
        val part = File(dir, target.name + PART_SUFFIX)
        part.delete()
        if (usableSpace() < RESERVE_BYTES) return Result.NO_SPACE
        return try {
            val expected = fetcher.fetch(
                url,
                part,
                { total ->
                    if (total > 0 && total + RESERVE_BYTES > usableSpace()) throw AdNoSpaceException()
                },
            )
            // Empty output always fails. A negative expected size skips the length comparison.
            if (part.length() <= 0L || (expected >= 0L && part.length() != expected)) {
                // 예상 크기와 실제 수신 크기 불일치 = 잘린 다운로드 → 폐기
                log("크기 불일치: 예상 $expected, 받음 ${part.length()}")
                part.delete()
                return Result.FAILED
            }
            if (part.renameTo(target)) Result.OK else {
                part.delete()
                Result.FAILED
            }
        } catch (e: CancellationException) {
            part.delete()
            throw e
        } catch (e: AdHttpException) {
            part.delete()
            if (e.code == 404 || e.code == 410) Result.NOT_FOUND else Result.FAILED
        } catch (e: AdNoSpaceException) {
            part.delete()
            Result.NO_SPACE
        } catch (e: Exception) {
            part.delete()
            // 디스크 풀(ENOSPC)·여유 공간 소진 시그널은 백오프 걸고 동기화를 멈춘다
            val msg = e.message.orEmpty()
            if (msg.contains("ENOSPC") || usableSpace() < RESERVE_BYTES) Result.NO_SPACE else Result.FAILED
        }
    }

    companion object {
        const val DIR_NAME = "ad_media"
        const val PART_SUFFIX = ".part"

        /** 다운로드 시작을 막는 최소 여유 공간 (50 MB). */
        const val RESERVE_BYTES = 50L * 1024 * 1024

        const val MIN_BACKOFF_MS = 10 * 60_000L // 1단계 10분
        const val MAX_BACKOFF_MS = 6 * 60 * 60_000L // 상한 6시간

        /** 지수 백오프: 10분 × 2^(count-1), 상한 6시간. */
        fun backoffMillis(failureCount: Int): Long {
            // Capping the shift at 20 keeps the shift from overflowing. Counts 1, 2, 3 give 10, 20
            // and 40 minutes; count 7 would be 640 minutes and is clamped to 360.
            val shift = (failureCount - 1).coerceIn(0, 20)
            return (MIN_BACKOFF_MS shl shift).coerceAtMost(MAX_BACKOFF_MS)
        }

        /**
         * 슬라이드의 로컬 파일명: `{adId 정화, 64자}_{contentUrl SHA-256 앞 16자}.{확장자}`.
         * URL 해시로 소재 교체(새 contentUrl)를 감지한다.
         */
        fun fileNameFor(slide: AdSlide): String {
            // Characters outside the allowed set become `_`, and the id is cut to 64 characters.
            val safeId = slide.adId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(slide.contentUrl.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(16)
            // 확장자는 쿼리 제외 경로의 마지막 세그먼트에서만 — 쿼리에 점이 있어도 섞이지 않게.
            val rawExt = slide.contentUrl.substringBefore('?').substringBefore('#')
                .substringAfterLast('/').substringAfterLast('.', "")
                .lowercase()
            // An extension must be 1 to 5 letters or digits, otherwise "bin" is used.
            val ext = rawExt.takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) } ?: "bin"
            return "${safeId}_$hash.$ext"
        }
    }
}
