package kr.co.selraria.order.feature.cart

/** The server's ETA, given as a range of minutes. */
data class ServerEta(
  val fromMinutes: Int,
  val toMinutes: Int,
  /** Whether store prep time is known for this ETA. */
  val prepKnown: Boolean,
)
