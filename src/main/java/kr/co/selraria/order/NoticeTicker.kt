package kr.co.selraria.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kr.co.selraria.order.core.design.component.NuruTicker
import kr.co.selraria.order.core.design.component.TickerItem
import kr.co.selraria.order.core.network.SiteNotice

/** Hub top ticker: shows site notices in the current language (falling back to
 *  Korean); notices whose origin is "hq" are flagged. */
internal class NoticeTicker(
  private val hubNotices: State<List<SiteNotice>>,
  private val lang: State<String>,
  private val t: (String, String) -> String,
) {
  @Composable
  operator fun invoke() {
    // Notices with neither the current language nor Korean text are dropped, not shown blank.
    val items = hubNotices.value.mapNotNull { n ->
      val msg = n.messageI18n[lang.value] ?: n.messageI18n["ko"] ?: return@mapNotNull null
      // Only an origin of exactly "hq" sets the flag.
      TickerItem(msg, n.origin == "hq")
    }
    // "Updated" stamp for the notices; hidden when no label is available.
    val updated = noticesUpdatedLabel(hubNotices.value, lang.value)
    // The label fills the template's %s; a null label stays null.
    NuruTicker(
      items, caption = updated?.let { String.format(t("kiosk.ticker.updated", "%s 업데이트"), it) },
    )
  }
}
