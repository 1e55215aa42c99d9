package com.example.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.CallTags
import com.example.data.model.SmsTemplate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class AppDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun callLogDao(): CallLogDao
    abstract fun smsTemplateDao(): SmsTemplateDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Builds the single database instance on first call. Starter templates are written on the
         * scope while sms_templates is empty.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "auto_dialer_database"
                ).build().also { db ->
                    INSTANCE = db
                    scope.launch {
                        val dao = db.smsTemplateDao()
                        if (dao.getTemplateCount() == 0) {
                            dao.insertTemplates(starterTemplates())
                        }
                    }
                }
            }
        }

        private fun starterTemplates() = listOf(
            SmsTemplate(
                title = "Thank You",
                content = "Hi {name}, thank you for your time today. I am {agent_name}, you can reach me at {agent_number}.",
                isDefault = true
            ),
            SmsTemplate(
                title = "Interested Follow-up",
                content = "Hi {name}, great talking to you! I will send you the details shortly. - {agent_name}",
                tagTrigger = CallTags.INTERESTED
            ),
            SmsTemplate(
                title = "Missed You",
                content = "Hi {name}, sorry we could not talk. I will call you back soon. - {agent_name} ({agent_number})",
                tagTrigger = CallTags.CALL_BACK_LATER
            )
        )
    }
}
