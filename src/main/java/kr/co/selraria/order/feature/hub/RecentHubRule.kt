package kr.co.selraria.order.feature.hub

object RecentHubRule {

    const val DEFAULT_KEY = "convenience"

    /**
     * Picks the featured tile: the last used one if it is open, else the open default tile,
     * else the first open tile. The featured tile is removed from the rest.
     */
    fun <T> split(
        tiles: List<T>,
        lastKey: String?,
        keyOf: (T) -> String,
        isOpen: (T) -> Boolean,
    ): Split<T> {
        // The last key counts only if its tile is open; a null lastKey goes straight to the
        // default key.
        val featured = tiles.firstOrNull { lastKey != null && keyOf(it) == lastKey && isOpen(it) }
            ?: tiles.firstOrNull { keyOf(it) == DEFAULT_KEY && isOpen(it) }
            ?: tiles.firstOrNull { isOpen(it) }
        // Removal is by identity, so an equal but distinct copy of the featured tile stays in
        // rest.
        val rest = if (featured != null) tiles.filter { it !== featured } else tiles
        return Split(featured, rest)
    }

    /**
     * An odd count leaves a final row with one tile.
     */
    fun <T> columnsOfTwo(tiles: List<T>): List<List<T>> = tiles.chunked(2)

    data class Split<T>(
        val featured: T?,
        val rest: List<T>,
    )
}
