package kr.co.selraria.order.feature.agent

import kotlinx.coroutines.Job

/** 워커가 끝날 때까지 기다린 뒤 true를 반환한다. */
internal suspend fun runTickBoundedFinished(worker: Job): Boolean {
    // join returns after any completion, including failure or cancellation, so true only means
    // finished.
    worker.join()
    return true
}
