/*
 * Turns cached "ads" rows into slides sorted by sortOrder. Each row's fields are read from a
 * nested advertisement object or from the row itself.
 */
package kr.co.selraria.order.feature.idlead

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kr.co.selraria.order.core.cache.CacheDao

/** 캐시된 광고 슬라이드 조회. */
@Singleton
class AdsRepository @Inject constructor(private val dao: CacheDao) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 캐시에서 광고 슬라이드 목록을 읽는다.
     * 파싱에 실패하거나 contentUrl 이 없는 행은 건너뛰고 sortOrder 순으로 정렬한다.
     */
    suspend fun slides(): List<AdSlide> =
        dao.findAll("ads").mapNotNull { entity ->
            runCatching {
                val root = json.parseToJsonElement(entity.json).jsonObject
                // Without an advertisement object, the ad fields come from the root, so both
                // nested and flat rows parse.
                val ad = root["advertisement"]?.jsonObject ?: root
                // With neither adId nor id, the !! throws and the row is dropped. A missing
                // contentUrl also drops the row. A missing duration becomes 10 seconds, and a
                // missing sortOrder becomes 0.
                AdSlide(
                    adId = root["adId"]?.jsonPrimitive?.content ?: ad["id"]!!.jsonPrimitive.content,
                    mediaType = ad["mediaType"]?.jsonPrimitive?.content ?: "image",
                    contentUrl = ad["contentUrl"]?.jsonPrimitive?.content ?: return@runCatching null,
                    durationSec = ad["durationSec"]?.jsonPrimitive?.intOrNull ?: 10,
                    sortOrder = root["sortOrder"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }.getOrNull()
        }.sortedBy { it.sortOrder }
}
