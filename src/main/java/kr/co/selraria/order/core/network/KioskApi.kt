package kr.co.selraria.order.core.network

import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * 키오스크 서버 API.
 */
interface KioskApi {
    /**
     * entity 별 동기화.
     *
     * @param since incremental sync cursor.
     */
    @GET("v1/kiosk/sync/{entityType}")
    suspend fun sync(
        @Path("entityType") entityType: String,
        @Query("since") since: String? = null,
    ): KioskSyncResult

    /** 키오스크 전용 i18n 사전. */
    @GET("v1/kiosk/i18n/dictionary")
    suspend fun dictionary(@Query("lang") lang: String): JsonElement

    /** 키오스크에서 기기별 FCM 토큰 등록/갱신. */
    @PATCH("v1/kiosk/fcm-token")
    suspend fun registerFcmToken(@Body body: Map<String, String>): JsonElement

    /** Guest hub: 주문 목록 */
    @GET("v1/kiosk/orders")
    suspend fun orders(
        @Query("limit") limit: Int = 20,
    ): GuestOrderPage

    /** Guest hub: 지원 언어 목록. */
    @GET("v1/kiosk/languages")
    suspend fun languages(): List<LanguageDto>

    /**
     * Guest hub: 공지 List 조건부 조회.
     * 이전에 받은 ETag 를 If-None-Match 로 보내, 변경이 없으면 서버가 304 로 응답한다.
     * etag 가 null 이면(처음) 헤더 없이 보내 전체 목록을 받는다.
     */
    @GET("v1/kiosk/notices")
    suspend fun noticesIfChanged(
        @Header("If-None-Match") etag: String?,
    ): Response<List<SiteNotice>>

    /** Guest hub: 공지 List. */
    @GET("v1/kiosk/notices")
    suspend fun notices(): List<SiteNotice>

    /** Guest hub: 허브 타일 목록 */
    @GET("v1/kiosk/hub")
    suspend fun hub(): List<HubTile>

    /** Guest hub: 최신 키오스크 앱 릴리스. */
    @GET("v1/kiosk/appRelease/latest")
    suspend fun latestAppRelease(): JsonElement

    /** Guest hub: 광고 노출 기록. */
    @POST("v1/kiosk/ads/{adId}/impression")
    suspend fun recordImpression(@Path("adId") adId: String): JsonElement

    /** Guest hub: 여러 광고의 노출을 단일 요청으로 기록. */
    @POST("v1/kiosk/ads/impressions")
    suspend fun recordImpressionsMulti(
        @Body body: AdImpressionMultiRequest,
    ): AdImpressionMultiAck

    /** Guest hub: 한 광고의 노출 batch 기록. */
    @POST("v1/kiosk/ads/{adId}/impression")
    suspend fun recordImpressions(
        @Path("adId") adId: String,
        @Body body: AdImpressionBatchRequest,
    ): JsonElement

    /**
     * Delivery fee preview for a cart. It sends the same CartValidateRequest body as validateCart
     * and preparePayment, so a change to that class changes all three request bodies. The response
     * is an untyped JsonElement: any well-formed JSON decodes here, and the caller must read the
     * fee fields itself and handle a changed shape.
     */
    @POST("v1/kiosk/cart/delivery-fee-preview")
    suspend fun previewDeliveryFee(@Body body: CartValidateRequest): JsonElement

    /**
     * Room service item list. The call takes no query parameters, so it is neither paged nor
     * filtered here; the caller gets the whole list the server returns for this kiosk session.
     * Because the result is a typed List<RoomServiceItemDto>, an element that does not match the
     * DTO fails decoding of the whole list rather than being skipped.
     */
    @GET("v1/kiosk/roomService/items")
    suspend fun roomServiceItems(): List<RoomServiceItemDto>

    /** 장바구니 사전 확인. */
    @POST("v1/kiosk/cart/validate")
    suspend fun validateCart(@Body body: CartValidateRequest): JsonElement

    /** Guest 주문 결제 prepare. */
    @POST("v1/kiosk/payments/prepare")
    suspend fun preparePayment(@Body body: CartValidateRequest): PrepareResponse

    /** Guest 룸서비스 주문 결제 prepare. */
    @POST("v1/kiosk/payments/prepare")
    suspend fun prepareRoomServicePayment(@Body body: PrepareRequest): PrepareResponse

    /** Guest 문의 등록. */
    @POST("v1/kiosk/inquiries")
    suspend fun submitInquiry(@Body body: CreateInquiryRequest): JsonElement

    /** Push inbox: 문의 목록. */
    @GET("v1/kiosk/inquiries")
    suspend fun inquiries(): List<RoomInquiry>

    /** Push inbox: 명시한 문의 id 들을 읽음 처리. */
    @POST("v1/kiosk/inquiries/read")
    suspend fun markInquiriesRead(@Body body: MarkReadRequest): Response<Unit>

    /** PIN 검증 — `/v1/tablets/` mount. */
    @POST("v1/tablets/{id}/pin/verify")
    suspend fun verifyPin(
        @Path("id") tabletId: String,
        @Body body: PinVerifyRequest,
    ): PinVerifyResponse

    /** Device heartbeat. */
    @POST("v1/tablets/{id}/heartbeat")
    suspend fun heartbeat(
        @Path("id") tabletId: String,
        @Body body: HeartbeatRequest,
    ): JsonElement

    /** 대기 중인 원격 command pull. */
    @GET("v1/kiosk/commands")
    suspend fun pendingCommands(): List<RemoteCommand>

    /** 원격 명령 적용 결과 ACK. */
    @POST("v1/tablets/{id}/commands/{cid}/ack")
    suspend fun ackCommand(
        @Path("id") tabletId: String,
        @Path("cid") commandId: String,
        @Body body: CommandAckRequest,
    ): JsonElement

    /** Sync 결과 ACK. */
    @POST("v1/tablets/{id}/sync/ack")
    suspend fun syncAck(
        @Path("id") tabletId: String,
        @Body body: SyncAckRequest,
    ): JsonElement

    /** 결제취소 1단계: 취소 준비를 요청한다. */
    @POST("v1/kiosk/payments/cancel/prepare")
    suspend fun prepareCancel(@Body body: CancelPrepareRequest): CancelPrepareResponse

    /** 결제취소 2단계: 취소 결과를 서버에 알린다. */
    @POST("v1/kiosk/payments/cancel/complete")
    suspend fun completeCancel(@Body body: CancelCompleteRequest): JsonElement

    /** 현재 태블릿 session DTO. */
    @GET("v1/kiosk/session")
    suspend fun session(): TabletSession

    /** Tablet fingerprint(`androidId`) 기반 provisioning 상태 조회. */
    @GET("v1/kiosk/provision/status")
    suspend fun provisionStatus(@Query("androidId") androidId: String): ProvisionStatusResponse

    /** 주문 생성. */
    @POST("v1/kiosk/orders")
    suspend fun createOrder(@Body body: CreateOrderRequest): JsonElement

    /** 룸서비스 주문 생성. */
    @POST("v1/kiosk/roomService/orders")
    suspend fun createRoomServiceOrder(@Body body: CreateRoomServiceOrderRequest): JsonElement

    /** Tablet activity 이벤트 batch 업로드. */
    @POST("v1/kiosk/activityEvents")
    suspend fun sendActivityEvents(@Body body: ActivityEventBatch): ActivityEventAck

    /** 키오스크 진단 이벤트 업로드. */
    @POST("v1/tablets/{id}/diagnostics")
    suspend fun uploadDiagnostics(
        @Path("id") tabletId: String,
        @Body body: DiagnosticEventBatch,
    ): DiagnosticEventAck

    /**
     * entity 축별 현재 sync version 조회.
     *
     * @param clientVersions 클라이언트가 보유한 version 을 query map 으로 보낸다. 빈 Map 이 기본값.
     */
    @GET("v1/kiosk/sync/versions")
    suspend fun syncVersions(
        @QueryMap clientVersions: Map<String, String> = emptyMap(),
    ): SyncVersionsResponse

}
