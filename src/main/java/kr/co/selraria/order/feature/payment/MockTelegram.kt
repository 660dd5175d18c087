package kr.co.selraria.order.feature.payment

import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.min

/**
 * Debug-only fixture for the mock KSCAT responder: the fixed-field layout of a response
 * telegram and builders for it. Holds no mutable state.
 */
object MockTelegram {
    private data class Field(val name: String, val len: Int)

    /** Response telegram field layout, in wire order. */
    private val RESPONSE_FIELDS = listOf(
        Field("length", 4), Field("stx", 1), Field("txnType", 2), Field("jobType", 2), Field("msgType", 4),
        Field("txnForm", 1), Field("terminalId", 10), Field("companyInfo", 4), Field("serialNo", 12),
        Field("status", 1), Field("responseCode", 4), Field("issuerResponseCode", 4), Field("txnDateTime", 12),
        Field("cardType", 1), Field("message1", 16), Field("message2", 16), Field("approvalNo", 12),
        Field("issuerTxnNo", 20), Field("merchantNo", 15), Field("issuerCode", 2), Field("cardName", 16),
        Field("acquirerCode", 2), Field("acquirerName", 16), Field("wkIndex", 2), Field("workingKey", 16),
        Field("balance", 9), Field("point1", 9), Field("point2", 9), Field("point3", 9), Field("notice1", 20),
        Field("notice2", 40), Field("reserved", 5), Field("ksnetReserved", 40), Field("maskedCardNo", 30),
        Field("dccData", 90), Field("etx", 1), Field("cr", 1),
    )

    // Control bytes written into the STX, ETX and CR fields.
    private val CONTROL = mapOf("stx" to 0x02, "etx" to 0x03, "cr" to 0x0D)

    // Charset used to encode field values.
    private val eucKr = Charset.forName("EUC-KR")

    /**
     * A mock approval response (status `'O'`, response code `0000`) for [terminalId] and
     * [trid], stamped with the current date/time and a random 8-digit approval number.
     */
    fun approveResponse(terminalId: String, trid: String): ByteArray {
        /**
         * Twelve characters, exactly the txnDateTime field, in the device's local time zone.
         */
        val txnDt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"))
        return response(
            mapOf(
                "txnType" to "IC",
                "jobType" to "01",
                "msgType" to "0210",
                "txnForm" to "N",
                "terminalId" to terminalId,
                "serialNo" to trid,
                "status" to "O",
                "responseCode" to "0000",
                "txnDateTime" to txnDt,
                "approvalNo" to
                    (10000000..99999999).random().toString(),
                "issuerCode" to "01",
                "cardName" to "MOCKCARD",
                "acquirerCode" to "01",
                "maskedCardNo" to "999999******",
            ),
        )
    }

    /**
     * Builds a full response telegram: each value from [values] is EUC-KR encoded and
     * space-padded (or truncated) to its field length, control fields get their [CONTROL] byte,
     * and the 4-digit ASCII `length` of everything after the length field is prepended.
     */
    fun response(values: Map<String, String>): ByteArray {
        val body = ArrayList<Byte>()
        for (f in RESPONSE_FIELDS.drop(1)) { // drop length: its value = this body length
            val buf = ByteArray(f.len)
            val ctrl = CONTROL[f.name]
            if (ctrl != null) {
                // Control fields ignore any supplied value.
                buf.fill(ctrl.toByte())
            } else {
                buf.fill(' '.code.toByte())
                val bytes = (values[f.name] ?: "").toByteArray(eucKr)
                // Longer values are cut at the field length in bytes. Missing or unknown keys
                // leave the field all spaces, and map keys not in the layout are ignored.
                bytes.copyInto(buf, 0, 0, min(bytes.size, f.len))
            }
            body.addAll(buf.toList())
        }
        // The fields after length total 454 bytes, so the prefix is "0454" and the telegram is 458
        // bytes. A body over 9999 bytes would overflow the 4-digit field.
        val out = body.size.toString().padStart(4, '0').toByteArray(Charsets.US_ASCII)
        return out + body.toByteArray()
    }
}
