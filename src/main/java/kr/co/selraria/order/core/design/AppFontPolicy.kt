package kr.co.selraria.order.core.design

import androidx.compose.material3.Typography
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily

/**
 * 언어별 폰트 정책. lang 으로 적용할 [FontFamily]/[Typography] 를 고른다.
 * 현재는 [SYSTEM_FONT_FOR_ALL_LANGUAGES] 에 따라 모든 언어에 시스템 기본 폰트를 쓴다.
 */
object AppFontPolicy {
    /** 현재 활성 lang. Compose 상태로 관찰된다. */
    var activeLang: String? by mutableStateOf(null)

    /** [activeLang] 을 바꾼다. (JVM 이름은 프로퍼티 setter 와 겹치지 않게 따로 둔다.) */
    @JvmName("updateActiveLang")
    fun setActiveLang(lang: String?) { activeLang = lang }

    /** lang 이 JA/ZH 면 true. */
    fun isJaOrZh(lang: String?): Boolean {
        // Trims, lowercases and turns underscores into hyphens, so "ZH_Hant" matches like
        // "zh-hant". A null lang is never JA/ZH.
        val l = lang?.trim()?.lowercase()?.replace('_', '-') ?: return false
        return l == "ja" || l.startsWith("ja-") || l == "zh" || l.startsWith("zh-")
    }

    /** 현재 lang 에 적용할 폰트 패밀리. */
    fun fontFamilyFor(lang: String?): FontFamily =
        if (usesSystemFont(lang)) FontFamily.Default else AppFontFamily

    /**
     * 현재 lang 에 적용할 Typography.
     */
    fun typographyFor(lang: String?): Typography =
        if (usesSystemFont(lang)) systemFontTypography else selrariaTypography

    /**
     * lang is ignored. While the constant is true, every language gets FontFamily.Default and the
     * system Typography.
     */
    fun usesSystemFont(lang: String?): Boolean = SYSTEM_FONT_FOR_ALL_LANGUAGES

    /** 모든 언어에서 기기 시스템 폰트를 사용한다. */
    const val SYSTEM_FONT_FOR_ALL_LANGUAGES = true
}
