package kr.co.selraria.order.feature.payment

import java.nio.charset.Charset

/**
 * KSNET 단말(키스캣-A) 결제 전문 조립/응답 파싱.
 *
 * 전문은 **EUC-KR 인코딩**. 본 객체는 실결제/Mock 어댑터 양쪽이 공유한다.
 *
 * ## 전문 구조 (총 456바이트)
 * `length(4) | STX | txnType | jobType | msgType | txnForm | terminalId(10) | companyInfo |
 *  serialNo(12) | posEntryMode | txnUniqueNo(20) | plainCardNo | encryptedYn | swModelNo |
 *  readerModelNo | encryptionInfo(40) | track2 | FS | installment(2) | totalAmount(12) | serviceFee |
 *  tax | supplyAmount | taxFreeAmount | wkIndex | password(16) | orgApprovalNo(12) | orgApprovalDate |
 *  userInfo | merchantId | merchantField | reserved | ksnetReserved | dongleType | mediaType | telcoType |
 *  cardKind | filler(30) | dccData | signYn | ETX | CR`
 *
 * `length` 필드 값 = `STX` 부터 `CR` 까지의 전체 길이(4자리, '0' 패딩).
 * IC 승인/취소 핵심 필드만 채우고, 나머지 필드는 공백(0x20)으로 채운다.
 */
object KscatTelegram {

    /**
     * The name keys both the values map and CONTROL. The length is the fixed byte width of the
     * field.
     */
    private data class Field(val name: String, val len: Int)

    /**
     * List order fixes every byte offset, e.g. terminalId starts at 14 and serialNo at 28. The
     * widths sum to 456, so changing one shifts every later field.
     */
    private val REQUEST_FIELDS = listOf(
        Field("length", 4), Field("stx", 1), Field("txnType", 2), Field("jobType", 2), Field("msgType", 4),
        Field("txnForm", 1), Field("terminalId", 10), Field("companyInfo", 4), Field("serialNo", 12),
        Field("posEntryMode", 1), Field("txnUniqueNo", 20), Field("plainCardNo", 20), Field("encryptedYn", 1),
        Field("swModelNo", 16), Field("readerModelNo", 16), Field("encryptionInfo", 40), Field("track2", 37),
        Field("fs", 1), Field("installment", 2), Field("totalAmount", 12), Field("serviceFee", 12), Field("tax", 12),
        Field("supplyAmount", 12), Field("taxFreeAmount", 12), Field("wkIndex", 2), Field("password", 16),
        Field("orgApprovalNo", 12), Field("orgApprovalDate", 6), Field("userInfo", 13), Field("merchantId", 2),
        Field("merchantField", 30), Field("reserved", 4), Field("ksnetReserved", 20), Field("dongleType", 1),
        Field("mediaType", 1), Field("telcoType", 1), Field("cardKind", 1), Field("filler", 30), Field("dccData", 60),
        Field("signYn", 1), Field("etx", 1), Field("cr", 1),
    )

    /** 바이트 값이 고정이어야 하는 제어 필드 (ASCII char). 그 외는 0x20(공백) 패딩. */
    private val CONTROL = mapOf("stx" to 0x02, "etx" to 0x03, "cr" to 0x0D, "fs" to 0x1C)

    private val EUC_KR = Charset.forName("EUC-KR")

    /** 신용 승인 요청(txnType=IC, msgType=0200) 전문을 조립한다. */
    fun buildApproveRequest(
        terminalId: String,
        trid: String,
        totalAmount: Long,
        vat: Long,
        supplyAmount: Long,
        taxFreeAmount: Long = 0,
    ): ByteArray {
        /**
         * The TRID fills the 12-byte serialNo exactly. A wrong length throws before any bytes are
         * built.
         */
        require(trid.length == 12) { "TRID must be 12 digits" }
        return assemble(
            values = mapOf(
                "txnType" to "IC",
                "jobType" to "01",
                "msgType" to "0200",
                "txnForm" to "N",
                "terminalId" to terminalId,
                "serialNo" to trid,
                "installment" to "00",
                "totalAmount" to totalAmount.toString().padStart(12, '0'),
                "serviceFee" to "0".repeat(12),
                "tax" to vat.toString().padStart(12, '0'),
                "supplyAmount" to supplyAmount.toString().padStart(12, '0'),
                "taxFreeAmount" to taxFreeAmount.toString().padStart(12, '0'),
                "dongleType" to "N",
                "signYn" to "X",
            ),
        )
    }

    /** 신용 취소 요청(txnType=IC, msgType=0420) 전문을 조립한다. */
    fun buildCancelRequest(
        terminalId: String,
        trid: String,
        totalAmount: Long,
        vat: Long,
        supplyAmount: Long,
        orgApprovalNo: String,
        orgApprovalDate: String,
        taxFreeAmount: Long = 0,
        password: String = "",
    ): ByteArray {
        require(trid.length == 12) { "TRID must be 12 digits" }
        // The date fills the 6-byte orgApprovalDate field exactly.
        require(orgApprovalDate.length == 6) { "orgApprovalDate must be YYMMDD" }
        return assemble(
            values = mapOf(
                "txnType" to "IC",
                "jobType" to "01",
                "msgType" to "0420",
                "txnForm" to "N",
                "terminalId" to terminalId,
                "serialNo" to trid,
                "installment" to "00",
                "totalAmount" to totalAmount.toString().padStart(12, '0'),
                "serviceFee" to "0".repeat(12),
                "tax" to vat.toString().padStart(12, '0'),
                "supplyAmount" to supplyAmount.toString().padStart(12, '0'),
                "taxFreeAmount" to taxFreeAmount.toString().padStart(12, '0'),
                "orgApprovalNo" to orgApprovalNo,
                "orgApprovalDate" to orgApprovalDate,
                "password" to password.ifEmpty { "0".repeat(16) },
                "dongleType" to "N",
                "signYn" to "X",
            ),
        )
    }

    private fun assemble(values: Map<String, String>): ByteArray {
        val body = ArrayList<Byte>()
        // This relies on length being the first entry in REQUEST_FIELDS.
        REQUEST_FIELDS.drop(1).forEach { f ->  // length 필드는 건너뛰고 마지막에 앞에 붙인다
            val field = ByteArray(f.len)
            val ctrl = CONTROL[f.name]
            if (ctrl != null) {
                // Control fields ignore the values map. Each is 1 byte wide, so fill writes
                // exactly one marker.
                field.fill(ctrl.toByte())
            } else {
                field.fill(' '.code.toByte())
                // A missing key gives an all-space field. Text is left-aligned and space-padded,
                // and anything longer than the field is cut to its width. Amounts arrive
                // pre-padded with '0', e.g. 15000 becomes "000000015000".
                val text = values[f.name].orEmpty().toByteArray(EUC_KR)
                System.arraycopy(text, 0, field, 0, minOf(text.size, f.len))
            }
            field.forEach { body.add(it) }
        }
        // The body is 452 bytes, so this writes "0452". It covers STX through CR, excluding
        // itself.
        val lengthBytes = body.size.toString().padStart(4, '0').toByteArray(Charsets.US_ASCII)
        // The result is 456 bytes for every request.
        return lengthBytes + body.toByteArray()
    }

    /**
     * 응답 전문에서 승인/거절 상태 문자를 추출한다 — 응답 전문 오프셋 40의 Status 문자
     * ('O'=승인, 그 외는 승인 아님).
     */
    fun responseStatus(response: ByteArray): Char {
        // 응답이 41바이트에 못 미치면 판정 불가→F.
        return if (response.size > 40) response[40].toInt().toChar() else 'F'
    }
}
