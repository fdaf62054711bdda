/*
 * Room database holding the eight entity tables, with one DAO accessor for each. getDatabase hands
 * out a single process-wide instance built the first time it is asked for.
 */
package com.example.childmoney.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        UserEntity::class,
        TransactionEntity::class,
        TagEntity::class,
        GoalEntity::class,
        TaskEntity::class,
        InvestmentEntity::class,
        InvestmentProductEntity::class,
        MessageEntity::class
    ],
    version = 1
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun transactionDao(): TransactionDao
    abstract fun tagDao(): TagDao
    abstract fun goalDao(): GoalDao
    abstract fun taskDao(): TaskDao
    abstract fun investmentDao(): InvestmentDao
    abstract fun investmentProductDao(): InvestmentProductDao
    abstract fun messageDao(): MessageDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // 全局唯一的数据库实例
        fun getDatabase(context: Context): AppDatabase {
            // The second null check runs inside the lock, so two threads that both find INSTANCE
            // null still build only one database. @Volatile makes the stored instance visible to
            // other threads. The application context keeps the instance from holding on to an
            // Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "child_money_room.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
