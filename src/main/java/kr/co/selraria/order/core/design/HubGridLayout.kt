package kr.co.selraria.order.core.design

/**
 * 호출 Hub 그리드의 순수 레이아웃 규칙.
 *
 * - 타일 수 6개 이하면 3열, 7개 이상은 4열
 * - 행 수는 타일 수와 열 수로 계산한다
 * - 타일 세로 크기는 사용 가능한 높이를 행 수로 나누되 최소 타일 높이 아래로는 줄이지 않는다.
 */
object HubGridLayout {
    /** 최대 열 수. */
    const val MAX_COLUMNS = 4

    /** 타일 최소 세로 높이(dp). */
    const val MIN_TILE_HEIGHT_DP = 180

    /** 타일 수에 따른 열 수. 6개 이하는 3열, 7개 이상은 4열. */
    fun columnsFor(tileCount: Int): Int = if (tileCount <= 6) 3 else MAX_COLUMNS

    /** 타일 수와 열 수로 행 수를 계산한다. 값이 0 이하면 1행. */
    fun rowsFor(tileCount: Int, columns: Int): Int =
        if (tileCount <= 0 || columns <= 0) 1 else (tileCount + columns - 1) / columns

    /**
     * 사용 가능한 세로 높이(dp)를 행 수로 나눈 타일 높이(dp). 최소 높이보다 작게 나누지 않는다.
     */
    fun tileHeightDp(availableDp: Int, rows: Int): Int {
        // Zero or negative rows would divide by zero, so the minimum height is returned instead.
        if (rows <= 0) return MIN_TILE_HEIGHT_DP
        // 900dp over 3 rows gives 300. 400dp over 3 rows gives 133, which is raised to 180, so the
        // rows overflow and must scroll.
        return (availableDp / rows).coerceAtLeast(MIN_TILE_HEIGHT_DP)
    }

    /** 최소 타일 높이를 유지하며 모든 행이 화면 안에 들어가는가(스크롤 불필요 여부). */
    fun fitsWithoutScroll(availableDp: Int, rows: Int): Boolean =
        rows > 0 && availableDp / rows >= MIN_TILE_HEIGHT_DP
}
