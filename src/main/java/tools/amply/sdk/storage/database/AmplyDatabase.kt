package tools.amply.sdk.storage.database

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.converter.CustomPropertyValueTypeConverter
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.dao.CustomPropertyDao
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * Raising version requires a matching Migration in getAppDatabase; a missing step makes Room drop
 * all tables. The exported schema is what migrations are checked against.
 */
@Database(
    entities = [
        SessionEntity::class,
        EventEntity::class,
        EventAttributeEntity::class,
        VersionEntity::class,
        CustomPropertyEntity::class
    ],
    version = 3,
    exportSchema = true
)
/**
 * These converters let Room store event types, attribute values and custom property values in
 * columns.
 */
@TypeConverters(
    EventTypeConverter::class,
    AttributeValueTypeConverter::class,
    CustomPropertyValueTypeConverter::class
)
/**
 * Room needs this constructor to build the database on platforms without reflection.
 */
@ConstructedBy(AmplyDatabaseConstructor::class)
abstract class AmplyDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    
    abstract fun eventDao(): EventDao

    abstract fun versionDao(): VersionDao

    abstract fun customPropertyDao(): CustomPropertyDao
}
