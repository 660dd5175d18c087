// 키오스크 서버 대역(stand-in)을 따로 띄우는 진입점 — 로컬 실행과 테스트용.
// 사용: KioskStubMain [포트(기본 8787, 0=빈 포트)] [kiosk-data.json 경로]
package kr.co.selraria.stub

import java.io.File
import java.util.concurrent.CountDownLatch

object KioskStubMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
        val data = args.getOrNull(1)?.let(::File)
            ?: listOf("stubs/kiosk-data.json", "kiosk-data.json").map(::File).firstOrNull { it.isFile }
            ?: error("kiosk-data.json 을 찾지 못했다 — 두 번째 인자로 경로를 준다")
        val server = KioskStubServer(data)
        server.start(port)
        Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
        println("kiosk stub listening on ${server.baseUrl} (data ${data.path})")
        CountDownLatch(1).await()
    }
}
