package kr.co.selraria.order.core.cache

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/*
 * AppDatabase v1…v6 → v7 마이그레이션. 모든 단계가 같은 현재 스키마(v7)로 이끈다:
 * 없는 테이블은 만들고, 나중에 더해진 열(sync_state.version, pending_order.sent)이 없으면 더한다.
 * 단계마다 멱등이라 어느 옛 버전에서 출발해도 한 단계씩 밟아 v7 에 닿고, 기존 행은 그대로 남는다.
 */

/** v7 의 테이블 정의 — Room 이 엔티티에서 만드는 것과 같은 문장. */
private val CREATE_TABLES = listOf(
    "CREATE TABLE IF NOT EXISTS `cached_entity` (`entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `json` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`entityType`, `entityId`))",
    "CREATE TABLE IF NOT EXISTS `sync_state` (`entityType` TEXT NOT NULL, `serverTime` TEXT, `version` INTEGER, PRIMARY KEY(`entityType`))",
    "CREATE TABLE IF NOT EXISTS `pending_order` (`trid` TEXT NOT NULL, `orderRequestJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `sent` INTEGER NOT NULL, PRIMARY KEY(`trid`))",
    "CREATE TABLE IF NOT EXISTS `pending_ack` (`commandId` TEXT NOT NULL, `status` TEXT NOT NULL, `resultMessage` TEXT, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`commandId`))",
    "CREATE TABLE IF NOT EXISTS `pending_event` (`id` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
    "CREATE TABLE IF NOT EXISTS `diagnostic_event` (`id` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
    "CREATE TABLE IF NOT EXISTS `pending_cancel` (`trid` TEXT NOT NULL, `orderId` TEXT NOT NULL, `requestJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`trid`))",
)

/**
 * Every step runs this same body, so each statement must be safe to repeat: tables use IF NOT
 * EXISTS and columns are added only when absent.
 */
private fun toCurrentSchema(db: SupportSQLiteDatabase) {
    // Tables are created first, because ALTER TABLE on a table that an old version never had would
    // fail.
    CREATE_TABLES.forEach { db.execSQL(it) }
    // 버전 커서는 비어 있으면 null — 다음 동기화가 최초로 보고 pull 한다.
    addColumnIfMissing(db, "sync_state", "version", "INTEGER")
    // 이미 있던 대기 주문은 미전송(0)으로 둔다.
    addColumnIfMissing(db, "pending_order", "sent", "INTEGER NOT NULL DEFAULT 0")
}

private fun addColumnIfMissing(db: SupportSQLiteDatabase, table: String, column: String, definition: String) {
    val present = db.query("PRAGMA table_info(`$table`)").use { c ->
        val nameIndex = c.getColumnIndexOrThrow("name")
        generateSequence { if (c.moveToNext()) c.getString(nameIndex) else null }.any { it == column }
    }
    if (!present) db.execSQL("ALTER TABLE `$table` ADD COLUMN `$column` $definition")
}

/**
 * Each instance moves exactly one version up, from → from + 1. For example, ToCurrentSchema(3) is
 * the 3→4 step.
 */
private class ToCurrentSchema(from: Int) : Migration(from, from + 1) {
    override fun migrate(db: SupportSQLiteDatabase) = toCurrentSchema(db)
}

val MIGRATION_1_2: Migration = ToCurrentSchema(1)
val MIGRATION_2_3: Migration = ToCurrentSchema(2)
val MIGRATION_3_4: Migration = ToCurrentSchema(3)
val MIGRATION_4_5: Migration = ToCurrentSchema(4)
val MIGRATION_5_6: Migration = ToCurrentSchema(5)
val MIGRATION_6_7: Migration = ToCurrentSchema(6)
