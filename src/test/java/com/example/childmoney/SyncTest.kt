/*
 * Tests SupabaseManager and SyncWorker against the Supabase server in TestEnv.standIns: pushes
 * from the local Room database, full pulls into it, realtime changes, invitation-code binding,
 * chat messages and the background worker. Server rows are written either with row(), which holds
 * every column of an entity, or with hand-built JSON for partial or unreadable rows. Suspend calls
 * go through bg(), which runs them on Dispatchers.IO while TestEnv.waitFor keeps the main looper
 * turning. listen() records the listener's callbacks as "table.action" or "error:…" strings for
 * later checks. Each test calls TestEnv.reset() itself, and TestEnv.finish() runs after it.
 */
package com.example.childmoney

import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.childmoney.db.GoalEntity
import com.example.childmoney.db.MessageEntity
import com.example.childmoney.db.TagEntity
import com.example.childmoney.db.TransactionEntity
import com.example.childmoney.db.UserEntity
import com.example.childmoney.sync.SupabaseManager
import com.example.childmoney.sync.SyncWorker
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Read through TestEnv on each use, not captured when the test object is built.
     */
    private val server get() = TestEnv.standIns.supabase
    /**
     * encodeDefaults makes fields left at their default values appear in the row; without it those
     * columns would be missing from the JSON.
     */
    private val json = Json { encodeDefaults = true }

    /** A server row holding every column of [entity], as the app's client writes it. */
    private fun <T> row(serializer: KSerializer<T>, entity: T): JsonObject = json.encodeToJsonElement(serializer, entity).jsonObject

    /**
     * Null when the key is absent, holds an object or array, or holds JSON null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /** Runs [block] in the background while the main looper turns (the sync reports on Main). */
    private fun <T> bg(block: suspend () -> T): T {
        // The block's exception is kept in the Deferred, so await below rethrows it into the test.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Waits up to 20000 for the job while the main looper keeps turning, so sync code
        // reporting on Main can still run.
        assertTrue("background work timed out", TestEnv.waitFor(20000) { job.isCompleted })
        return runBlocking { job.await() }
    }

    private fun listen(app: Application): MutableList<String> {
        val events = Collections.synchronizedList(mutableListOf<String>())
        // The listener is set on the manager instance that getInstance returns for app, the same
        // one the tests drive.
        SupabaseManager.getInstance(app).setUpdateListener(object : SupabaseManager.SyncUpdateListener {
            // An event such as "goals.remote_change" is matched by its exact string later.
            override fun onDataUpdated(table: String, action: String) { events.add("$table.$action") }
            override fun onError(error: String) { events.add("error:$error") }
        })
        return events
    }

    @After
    fun finish() = TestEnv.finish()

    @Test
    fun expenseIsPushedPulledIntoAnEmptiedDatabaseAndItsDeletionIsPushed() {
        val app = TestEnv.reset()
        val fam = "fam-push"
        val child = TestEnv.saveParentAndChild(fam)
        val helper = DatabaseHelper(app)
        // A type-0 transaction saved first, which is why two transactions come back after the
        // pull.
        helper.addTransaction(child, 0, 50.0, "零花钱", "")
        val expense = Robolectric.buildActivity(ExpenseActivity::class.java).setup().get()
        expense.findViewById<EditText>(R.id.etAmount).setText("12.5")
        expense.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("支出成功！", ShadowToast.getTextOfLatestToast())
        val dao = TestEnv.db().transactionDao()
        // The single type-1 row is the expense the screen just saved.
        val id = TestEnv.io { dao.getTransactionsByUserId(child) }.single { it.type == 1 }.id

        val manager = SupabaseManager.getInstance(app)
        bg { manager.pushLocalChanges(fam) }
        // The pushed server row has the amount and is stamped with the family id; the child's user
        // row is pushed too, and the local row's sync_state drops to 0.
        val pushed = server.row("transactions", id)!!
        assertEquals(12.5, (pushed["amount"] as JsonPrimitive).double, 0.0)
        assertEquals(fam, pushed.str("family_id"))
        assertEquals(fam, server.row("users", child)?.str("family_id"))
        assertEquals(0, TestEnv.io { dao.getTransactionById(id) }?.sync_state)

        // A second, fresh database pulls what the first pushed
        TestEnv.io { TestEnv.db().clearAllTables() }
        // Pulls with the same manager into the emptied database (clearAllTables wipes every Room
        // table).
        bg { manager.fetchFullData(fam) }
        val pulled = TestEnv.io { dao.getTransactionById(id) }!!
        assertEquals(12.5, pulled.amount, 0.0)
        // Pulled rows arrive marked as synced, with sync_state 0 as after a push.
        assertEquals(0, pulled.sync_state)
        assertEquals(2, TestEnv.io { dao.getTransactionsByUserId(child) }.size)
        assertEquals(fam, TestEnv.io { TestEnv.db().userDao().getUserById(child) }?.family_id)

        // Deleting locally and pushing removes the server row, and no local row stays behind.
        helper.deleteTransaction(id)
        bg { manager.pushLocalChanges(fam) }
        assertNull(server.row("transactions", id))
        assertNull(TestEnv.io { dao.getTransactionById(id) })
    }

    @Test
    fun startPullsAndSubscribesAndAnotherClientsChangesArriveThroughRealtime() {
        val app = TestEnv.reset()
        val fam = "fam-realtime"
        // Listening starts before the app starts, so the events of its first pull and subscription
        // are recorded.
        val events = listen(app)
        // Put on the server before the app starts, so only the startup pull can bring it in.
        server.upsert("tags", row(TagEntity.serializer(), TagEntity(id = "rt-tag", family_id = fam, type = 1, name = "书本")))
        TestEnv.saveParentAndChild(fam)
        // The app starting with a saved owner
        (app as ChildMoneyApplication).onCreate()
        // After onCreate runs again with an owner saved, the startup pull has to fetch the tag and
        // mark it synced.
        val tags = TestEnv.db().tagDao()
        assertTrue(TestEnv.waitFor(10000) { TestEnv.io { tags.getTagById("rt-tag") }?.sync_state == 0 })
        val realtime = SupabaseManager.getInstance(app).supabase.realtime
        assertTrue(TestEnv.waitFor(10000) {
            // A channel whose topic ends in family_ plus the family name must reach SUBSCRIBED
            // before server changes can arrive through it.
            realtime.subscriptions.values.any { it.topic.endsWith("family_$fam") && it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        })

        val goals = TestEnv.db().goalDao()
        server.upsert("goals", row(GoalEntity.serializer(), GoalEntity(id = "rt-goal", family_id = fam, user_id = "child-1", name = "自行车", target_amount = 300.0)))
        // The insert must arrive locally and also be reported to the listener as
        // "goals.remote_change".
        assertTrue(TestEnv.waitFor(10000) { TestEnv.io { goals.getGoalById("rt-goal") }?.sync_state == 0 && "goals.remote_change" in events })
        // Carries only id and name, and the local goal's name follows it.
        server.upsert("goals", buildJsonObject { put("id", "rt-goal"); put("name", "滑板") })
        assertTrue(TestEnv.waitFor(10000) { TestEnv.io { goals.getGoalById("rt-goal") }?.name == "滑板" })
        // A server delete removes the local row.
        server.delete("goals", "rt-goal")
        assertTrue(TestEnv.waitFor(10000) { TestEnv.io { goals.getGoalById("rt-goal") } == null })
        // Another family's change does not arrive; one of ours sent after it does
        server.upsert("goals", row(GoalEntity.serializer(), GoalEntity(id = "rt-other", family_id = "fam-realtime-other")))
        // rt-after is sent after rt-other, so once it has arrived the other family's change would
        // have arrived too if it were forwarded, which gives the null check below its meaning.
        server.upsert("goals", row(GoalEntity.serializer(), GoalEntity(id = "rt-after", family_id = fam)))
        assertTrue(TestEnv.waitFor(10000) { TestEnv.io { goals.getGoalById("rt-after") } != null })
        assertNull(TestEnv.io { goals.getGoalById("rt-other") })
    }

    @Test
    fun pullTakesOnlyRowsNewerThanTheWatermarkAndAFailingTableDoesNotStopTheNext() {
        val app = TestEnv.reset()
        val fam = "fam-watermark"
        val events = listen(app)
        val dao = TestEnv.db().transactionDao()
        // The local row has updated_at 2000. Server rows at 1500, 2000 and 2500 then show the
        // rule: only 2500 arrives, 1500 does not, and the server copy at 2000 (amount 9.0) does
        // not overwrite the local 1.0.
        TestEnv.io { dao.insert(TransactionEntity(id = "wm-local", family_id = fam, amount = 1.0, updated_at = 2000, sync_state = 0)) }
        server.upsert("transactions",
            row(TransactionEntity.serializer(), TransactionEntity(id = "wm-local", family_id = fam, amount = 9.0, updated_at = 2000)),
            row(TransactionEntity.serializer(), TransactionEntity(id = "wm-older", family_id = fam, amount = 2.0, updated_at = 1500)),
            row(TransactionEntity.serializer(), TransactionEntity(id = "wm-newer", family_id = fam, amount = 3.0, updated_at = 2500)))
        // A tag the app cannot read (type is not a number), then a goal in the table after it
        server.upsert("tags", buildJsonObject { put("id", "wm-bad-tag"); put("family_id", fam); put("type", "abc"); put("name", "x") })
        // goals comes after tags in the pull, so it shows whether one failing table stops the
        // next.
        server.upsert("goals", row(GoalEntity.serializer(), GoalEntity(id = "wm-goal", family_id = fam)))

        bg { SupabaseManager.getInstance(app).fetchFullData(fam) }
        assertEquals(3.0, TestEnv.io { dao.getTransactionById("wm-newer") }?.amount)
        assertNull(TestEnv.io { dao.getTransactionById("wm-older") })
        assertEquals(1.0, TestEnv.io { dao.getTransactionById("wm-local") }?.amount)
        // The bad tag is reported once through onError and is not stored, and the pull carries on
        // to goals.
        assertTrue(events.toString(), events.any { it.startsWith("error:同步表 tags 失败") })
        assertNull(TestEnv.io { TestEnv.db().tagDao().getTagById("wm-bad-tag") })
        assertNotNull(TestEnv.io { TestEnv.db().goalDao().getGoalById("wm-goal") })
    }

    @Test
    fun bindFamilyWithValidWrongLengthAndExpiredCodes() {
        val app = TestEnv.reset()
        val fam = "fam-bind"
        val now = System.currentTimeMillis()
        // invitation_code is a JSON string with the code and an expiry in epoch milliseconds:
        // bind-kid's code expires 600000 ms (ten minutes) from now, and bind-old's expired a
        // second ago.
        server.upsert("users",
            row(UserEntity.serializer(), UserEntity(id = "bind-kid", family_id = fam, name = "小红", invitation_code = "{\"code\":\"730418\",\"expire\":${now + 600000}}")),
            row(UserEntity.serializer(), UserEntity(id = "bind-old", family_id = fam, name = "小刚", invitation_code = "{\"code\":\"730419\",\"expire\":${now - 1000}}")))
        server.upsert("transactions", row(TransactionEntity.serializer(), TransactionEntity(id = "bind-tx", family_id = fam, user_id = "bind-kid", amount = 7.0)))
        val prefs = app.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        // The binding writes this openid into the bound child's row, both on the server and
        // locally.
        prefs.edit().putString("wechat_openid", "o-bind-kid").commit()

        val bind = Robolectric.buildActivity(BindFamilyActivity::class.java).setup().get()
        val code = bind.findViewById<EditText>(R.id.etInviteCode)
        // Five digits fail the length check, and the toast is read right after the click with no
        // waiting.
        code.setText("73041")
        bind.findViewById<Button>(R.id.btnBind).performClick()
        assertEquals("请输入6位邀请码", ShadowToast.getTextOfLatestToast())
        code.setText("730419")
        bind.findViewById<Button>(R.id.btnBind).performClick()
        // The expired code is refused, and its invitation code is left on the server.
        assertTrue(TestEnv.waitFor(10000) { ShadowToast.getTextOfLatestToast() == "邀请码无效或已过期" })
        assertNotNull(server.row("users", "bind-old")?.str("invitation_code"))

        code.setText("730418")
        bind.findViewById<Button>(R.id.btnBind).performClick()
        assertTrue(TestEnv.waitFor(10000) { ShadowToast.getTextOfLatestToast() == "关联成功！" })
        // A valid code stores the openid on the server row and clears its invitation code.
        assertEquals("o-bind-kid", server.row("users", "bind-kid")?.str("openid"))
        assertNull(server.row("users", "bind-kid")?.str("invitation_code"))
        // The device is now that child: owner and role are saved, the family's transaction is
        // pulled, and MainActivity opens.
        assertEquals("bind-kid", prefs.getString("owner_user_id", null))
        assertEquals("child", prefs.getString("user_role", null))
        assertEquals("o-bind-kid", TestEnv.io { TestEnv.db().userDao().getUserById("bind-kid") }?.openid)
        assertEquals(7.0, TestEnv.io { TestEnv.db().transactionDao().getTransactionById("bind-tx") }?.amount)
        assertEquals(MainActivity::class.java.name, shadowOf(bind).nextStartedActivity.component?.className)
    }

    @Test
    fun chatMessageIsPushedAndTheOpenidsMessagesArePulled() {
        val app = TestEnv.reset()
        val me = "o-chat-me"
        val peer = "o-chat-peer"
        // The family is named after this openid, and the message sent below is matched on the
        // server with sender_openid equal to it.
        TestEnv.saveParentAndChild(me)
        val intent = Intent(app, ChatActivity::class.java).putExtra("other_openid", peer).putExtra("other_name", "小红")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // The spaces around the text are trimmed before sending, as the content check shows.
        chat.findViewById<EditText>(R.id.etMessage).setText(" 明天见 ")
        chat.findViewById<Button>(R.id.btnSend).performClick()
        val rv = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // Waits until the list shows the one sent message and the input has been emptied.
        assertTrue(TestEnv.waitFor(10000) { rv.adapter?.itemCount == 1 && chat.findViewById<EditText>(R.id.etMessage).text.isEmpty() })
        val sent = server.rows("messages").single { it.str("sender_openid") == me }
        assertEquals("明天见", sent.str("content"))
        assertEquals(peer, sent.str("receiver_openid"))
        // The local copy of the sent message is marked synced.
        assertEquals(0, TestEnv.io { TestEnv.db().messageDao().getMyMessages(me) }.single().sync_state)

        server.upsert("messages",
            row(MessageEntity.serializer(), MessageEntity(id = "chat-in", sender_openid = peer, receiver_openid = me, content = "好的")),
            row(MessageEntity.serializer(), MessageEntity(id = "chat-else", sender_openid = peer, receiver_openid = "o-chat-else", content = "不相干")))
        // Pulling with the openid brings messages addressed to it, but not ones addressed to a
        // different openid.
        bg { SupabaseManager.getInstance(app).fetchFullData(me) }
        val mine = TestEnv.io { TestEnv.db().messageDao().getAllMessages() }.map { it.id }
        assertTrue(mine.toString(), "chat-in" in mine)
        assertTrue(mine.toString(), "chat-else" !in mine)

        // The list holds the fixed system and feedback entries plus one entry for each peer.
        val list = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()
        // the system and feedback entries and the peer
        assertTrue(TestEnv.waitFor(10000) { list.rvContacts.adapter?.itemCount == 3 })
    }

    @Test
    fun syncWorkerPushesAndPaysRecurringAllowancesAndFailsWithoutOwner() {
        val app = TestEnv.reset()
        val fam = "fam-worker"
        val child = TestEnv.saveParentAndChild(fam)
        val users = TestEnv.db().userDao()
        // A regular allowance of 10.0 with regular_frequency 0 is set on the child, and one run of
        // the worker pays it.
        TestEnv.io { users.update(users.getUserById(child)!!.copy(regular_amount = 10.0, regular_frequency = 0)) }
        val executor = Executors.newSingleThreadExecutor()
        // Each call builds a fresh SyncWorker whose WorkerParameters run on the single-thread
        // executor; the progress and foreground updaters return futures that are never completed.
        fun worker() = SyncWorker(app, WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() }))

        // One run pushes the child's allowance settings to the server and records a regular
        // transaction of 10.0.
        assertEquals(ListenableWorker.Result.success(), bg { worker().doWork() })
        assertEquals(10.0, (server.row("users", child)!!["regular_amount"] as JsonPrimitive).double, 0.0)
        val paid = TestEnv.io { TestEnv.db().transactionDao().getLastRegularTransaction(child) }
        assertEquals(10.0, paid?.amount)

        // Without owner_user_id the worker has no user to sync for and returns failure.
        app.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE).edit().remove("owner_user_id").commit()
        assertEquals(ListenableWorker.Result.failure(), bg { worker().doWork() })
        // Stops the executor's thread once both workers have run.
        executor.shutdown()
    }
}
