package kr.co.selraria.order.feature.payment

import java.util.Locale
import kotlinx.serialization.json.Json
import kr.co.selraria.order.core.cache.PendingOrder
import kr.co.selraria.order.core.network.CreateOrderRequest
import kr.co.selraria.order.core.network.OrderItemInput

/**
 * 결제 성공 후 주문 접수에 실패해 디스크에 남은 주문(미제출 큐)을 복구한다.
 *
 * 재시도가 서버에서 실제 주문으로 이어졌어도 중복 주문이 생기지 않게 한다:
 *  - 재시도 성공 → 큐에서 제거(= 주문됨)
 *  - `duplicate_idempotency_key` 또는 409 + [INTENT_ALREADY_USED] → 서버 주문 목록에서
 *    같은 멱등키의 주문을 찾으면 큐에서 제거, 못 찾으면 attempts 증가 후 보존
 *  - 그 외 → attempts 증가 후 보존(사라지면 안 됨)
 *
 * [guardBeforePayment]는 새 결제 시작 전에 같은 장바구니의 미제출 건을 확인해,
 * 이미 접수됐거나 접수 여부를 확정할 수 없으면 결제를 진행하지 않게 한다.
 */
internal class PendingOrderReconciler(
  private val store: PendingOrderStore,
  /** 주문 생성 API(멱등). */
  private val submit: suspend (CreateOrderRequest) -> Unit,
  /** 서버 주문 목록(멱등키 → 주문) — 멱등키로 실제 주문 여부를 대조한다. */
  private val serverOrders: suspend () -> Map<String, ServerOrderRef>,
  /** 예외 → [SubmitFailure]로 분류한다. */
  private val failureOf: (Throwable) -> SubmitFailure,
  private val now: () -> Long = System::currentTimeMillis,
  private val log: (String) -> Unit = {},
) {
  private val json = Json { ignoreUnknownKeys = true }

  /** 서버 주문 대조 결과. 대조 자체가 실패한 경우([Unknown])를 "서버에 없음"과 구분한다. */
  private sealed interface Lookup {
    data class Found(val order: ServerOrderRef) : Lookup
    data object Missing : Lookup
    data object Unknown : Lookup
  }

  /** 큐 행 하나의 처리 결과. */
  private sealed interface Outcome {
    /** 접수 확인 — 큐에서 제거됨. [order]는 서버 대조로 확인된 경우에만 있다. */
    data class Ordered(val order: ServerOrderRef?) : Outcome
    /** 접수 여부 미확정 — 큐에 보존 */
    data object Unresolved : Outcome
  }

  /**
   * 큐에 남은 모든 건을 복구 시도한다. 큐를 읽지 못하면 아무것도 하지 않는다.
   * 재시도 한도를 넘긴 건은 건너뛰고 로그만 남긴다.
   */
  suspend fun retryAll() {
    val orders = ServerOrders()
    val rows = runCatching { store.all() }.getOrElse { emptyList() }
    for (row in rows) {
      // Rows over the limit stay in the queue. guardBeforePayment can still remove them by server
      // lookup.
      if (!CheckoutViewModel.shouldRetryPending(row.attempts)) {
        log("미제출 주문 재시도 포기(trid=${row.trid}, ${row.attempts}회) — 운영 확인 필요")
        continue
      }
      resolve(row, orders)
    }
  }

  /**
   * 새 결제 전에 [GUARD_WINDOW_MS] 안에 큐에 쌓인 같은 장바구니 건을 확인한다.
   *  - 해당 건이 없거나 큐를 읽지 못하면 → [PaymentGuard.Clear]
   *  - 하나라도 접수 여부를 확정하지 못하면 → [PaymentGuard.Unconfirmed]
   *  - 모두 접수가 확인되면 → [PaymentGuard.AlreadyOrdered]
   *
   * 재시도 한도 안의 건은 다시 제출해 보고, 한도를 넘긴 건은 서버 주문 목록과만 대조한다.
   */
  suspend fun guardBeforePayment(storeId: String, items: List<OrderItemInput>): PaymentGuard {
    val key = cartKeyOf(storeId, items)
    val cutoff = now() - GUARD_WINDOW_MS
    // The return inside getOrElse exits the whole function, so an unreadable queue never blocks
    // payment.
    val recent = runCatching { store.all() }.getOrElse { return PaymentGuard.Clear }
      .filter { it.createdAt >= cutoff }
      .mapNotNull { row -> decode(row)?.let { row to it } }
      .filter { (_, request) -> cartKeyOf(request.storeId, request.items) == key }
    if (recent.isEmpty()) return PaymentGuard.Clear

    val orders = ServerOrders()
    var confirmed: ServerOrderRef? = null
    var unresolved = false
    for ((row, request) in recent) {
      val outcome = if (CheckoutViewModel.shouldRetryPending(row.attempts)) {
        resolve(row, orders)
      } else {
        // 한도를 넘긴 건은 다시 제출하지 않고 대조만 한다(submit 미호출).
        when (val lookup = orders.find(request.idempotencyKey)) {
          is Lookup.Found -> {
            store.delete(row.trid)
            Outcome.Ordered(lookup.order)
          }
          else -> Outcome.Unresolved
        }
      }
      when (outcome) {
        // 대조로 확인된 주문만 기록하고, 이미 확인된 주문을 null로 덮어쓰지 않는다.
        is Outcome.Ordered -> outcome.order?.let { confirmed = it }
        Outcome.Unresolved -> unresolved = true
      }
    }
    // One unresolved row makes the whole cart Unconfirmed. AlreadyOrdered may carry null when
    // every row succeeded by resubmission alone.
    return if (unresolved) PaymentGuard.Unconfirmed else PaymentGuard.AlreadyOrdered(confirmed)
  }

  /** 큐 행의 body를 복원한다. 손상(스키마 드리프트 등)이면 null — 재현 자체가 불가. */
  private fun decode(row: PendingOrder): CreateOrderRequest? = runCatching {
    json.decodeFromString(CreateOrderRequest.serializer(), row.orderRequestJson)
  }.getOrNull()

  private suspend fun resolve(row: PendingOrder, orders: ServerOrders): Outcome {
    // 복원할 수 없는 행은 제출하지 않고 큐에 그대로 둔다.
    val request = decode(row) ?: return Outcome.Unresolved

    val error = runCatching { submit(request) }.exceptionOrNull()
    if (error == null) {
      store.delete(row.trid)
      return Outcome.Ordered(null)
    }

    val failure = failureOf(error)
    // Locale.ROOT keeps the comparison independent of the device locale, such as Turkish dotted
    // and dotless i.
    val code = failure.code?.lowercase(Locale.ROOT)
    // 이 멱등키로는 대조 없이 접수 여부를 확정할 수 없다 — 보존한다.
    if (code != null && code in KEY_TAKEN_BY_OTHER) {
      store.bump(row.trid)
      return Outcome.Unresolved
    }
    // 이전 시도가 이미 접수됐을 수 있다 — 같은 멱등키의 서버 주문이 있으면 접수로 보고 제거하고,
    // 없거나 조회에 실패하면 보존한다.
    if (code == DUPLICATE_IDEMPOTENCY_KEY || (failure.status == 409 && code == INTENT_ALREADY_USED)) {
      return when (val lookup = orders.find(request.idempotencyKey)) {
        is Lookup.Found -> {
          store.delete(row.trid)
          Outcome.Ordered(lookup.order)
        }
        else -> {
          store.bump(row.trid)
          Outcome.Unresolved
        }
      }
    }
    store.bump(row.trid)
    return Outcome.Unresolved
  }

  /**
   * 서버 주문 목록을 멱등키로 대조한다.
   * 목록은 한 번만 읽어 캐시하며, 읽기가 실패하면 그 결과도 캐시해 다시 읽지 않는다([Lookup.Unknown]).
   */
  private inner class ServerOrders {
    private var cached: Result<Map<String, ServerOrderRef>>? = null

    suspend fun find(idempotencyKey: String): Lookup {
      // A failed read is cached as well, so later rows in the same pass get Unknown without asking
      // the server again. Each pass builds its own ServerOrders, so the list is read at most once
      // per pass.
      val loaded = cached ?: runCatching { serverOrders() }.also { cached = it }
      val orders = loaded.getOrNull() ?: return Lookup.Unknown
      return orders[idempotencyKey]?.let { Lookup.Found(it) } ?: Lookup.Missing
    }
  }

  companion object {
    const val DUPLICATE_IDEMPOTENCY_KEY = "duplicate_idempotency_key"
    /** 409와 함께 오면 같은 멱등키의 기존 주문을 대조한다. */
    const val INTENT_ALREADY_USED = "vanintentalreadyusederror"
    /** 제출 실패 시 대조 없이 보존하는 실패 코드. */
    internal val KEY_TAKEN_BY_OTHER = setOf("idempotency_key_conflict", "order_incomplete")
    /** 새 결제 가드가 확인하는 큐 행의 최대 경과 시간 */
    const val GUARD_WINDOW_MS = 30L * 60_000

    /**
     * 같은 [storeId]·장바구니라면 라인 순서와 선택 옵션 순서에 무관하게 고정되는
     * 장바구니 내용 키.
     */
    internal fun cartKeyOf(storeId: String, items: List<OrderItemInput>): String {
      // For store s1 with B×1 and no options, and A×2 with options o2,o1, the lines are
      // "Ax2+o1,o2" and "Bx1+". The key is "s1|Ax2+o1,o2;Bx1+".
      val lines = items.map { line ->
        "${line.productId}x${line.quantity}+" +
          line.selectedOptions.map { it.optionId }.sorted().joinToString(",")
      }.sorted()
      return "$storeId|${lines.joinToString(";")}"
    }
  }
}
