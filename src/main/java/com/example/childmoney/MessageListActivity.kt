/*
 * Lists everyone the signed-in user has exchanged messages with, plus two fixed preset contacts,
 * and opens the feedback screen or a chat when a row is tapped. Each refresh runs on the IO
 * dispatcher: it seeds a map with the presets, adds the other party of each stored message, fills
 * each entry's latest message and time, sorts the entries, then builds a new adapter on the main
 * thread. The list is rebuilt whenever the activity resumes.
 */
package com.example.childmoney

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.childmoney.db.AppDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageListActivity : AppCompatActivity() {

    companion object {
        private const val FEEDBACK_OPENID = "oqPBS2XXbIgqR6wwRav3utQKLNq0"
        private const val SYSTEM_OPENID = "oqPBS2XXbIgqR6wwRav3utQKLNq1"
    }

    private lateinit var db: AppDatabase
    lateinit var rvContacts: RecyclerView
    private var myOpenid: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_list)
        
        db = AppDatabase.getDatabase(this)
        // Falls back to an empty string when no id is stored, so every later query runs with that
        // value.
        myOpenid = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE).getString("wechat_openid", "") ?: ""
        
        initViews()
        refreshContacts()
    }

    private fun initViews() {
        rvContacts = findViewById(R.id.rvContacts)
        rvContacts.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
    }

    private fun refreshContacts() {
        lifecycleScope.launch(Dispatchers.IO) {
            // 1. 获取所有系统预设的联系人
            val contactMap = mutableMapOf<String, Contact>()
            
            // 添加两个特殊的系统联系人
            contactMap[SYSTEM_OPENID] = Contact(SYSTEM_OPENID, "系统消息", R.drawable.ic_bell, "点击查看系统公告", "#FF9800")
            contactMap[FEEDBACK_OPENID] = Contact(FEEDBACK_OPENID, "问题反馈", R.drawable.ic_user, "您的意见对我们很重要", "#2196F3")

            // 2. 获取所有和我有消息往来的人
            val myMessages = db.messageDao().getMyMessages(myOpenid)
            for (msg in myMessages) {
                // Picks whichever side of the message is not me, so sent and received messages map
                // to the same contact.
                val otherOpenid = if (msg.sender_openid == myOpenid) msg.receiver_openid else msg.sender_openid
                // Skips messages sent to myself and ids already in the map, so the presets are
                // never overwritten and each user is looked up only once.
                if (otherOpenid != myOpenid && !contactMap.containsKey(otherOpenid)) {
                    val user = db.userDao().getUserByOpenid(otherOpenid)
                    val name = user?.name ?: "用户"
                    contactMap[otherOpenid] = Contact(otherOpenid, name, R.drawable.ic_user, "")
                }
            }

            // 3. 更新最后消息和时间
            for (contact in contactMap.values) {
                // Uses the last element of the returned conversation; contacts with no messages
                // keep a timestamp of 0 and their preset preview text.
                val lastMsg = db.messageDao().getChatMessages(myOpenid, contact.openid).lastOrNull()
                if (lastMsg != null) {
                    contact.lastMsg = lastMsg.content
                    contact.timestamp = lastMsg.timestamp
                }
            }

            // 排序：有消息的排在前面（按时间倒序），固定预设人排在其后，最后是其他人
            val sortedList = contactMap.values.toList().sortedWith(
                compareByDescending<Contact> { it.timestamp }
                    .thenBy { if (it.openid == SYSTEM_OPENID || it.openid == FEEDBACK_OPENID) 0 else 1 }
            )

            // Views may only be touched on the main thread, so a fresh adapter is attached here
            // after each refresh.
            withContext(Dispatchers.Main) {
                rvContacts.adapter = ContactAdapter(sortedList) { contact ->
                    // The feedback contact opens the feedback screen; every other contact its chat.
                    if (contact.openid == FEEDBACK_OPENID) {
                        startActivity(Intent(this@MessageListActivity, FeedbackActivity::class.java))
                        // Leaves only the click lambda, so the feedback contact never also starts
                        // a chat.
                        return@ContactAdapter
                    }
                    val intent = Intent(this@MessageListActivity, ChatActivity::class.java)
                    intent.putExtra("other_openid", contact.openid)
                    intent.putExtra("other_name", contact.name)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is filled in initViews, so this guard skips refreshing until the views exist;
        // later resumes reload the previews after returning from a chat.
        if (::rvContacts.isInitialized) refreshContacts()
    }

    /**
     * The lastMsg and timestamp fields are mutable because the refresh fills them in after the
     * contact is created.
     */
    data class Contact(
        val openid: String,
        val name: String,
        val avatarRes: Int,
        var lastMsg: String,
        val tintColor: String? = null,
        var timestamp: Long = 0L
    )

    class ContactAdapter(private val contacts: List<Contact>, private val onClick: (Contact) -> Unit) : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
            val tvName: TextView = view.findViewById(R.id.tvName)
            val tvLastMsg: TextView = view.findViewById(R.id.tvLastMsg)
            val tvTime: TextView = view.findViewById(R.id.tvTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_message_contact, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = contacts[position]
            holder.tvName.text = item.name
            holder.tvLastMsg.text = item.lastMsg
            holder.ivAvatar.setImageResource(item.avatarRes)
            
            if (item.tintColor != null) {
                // Color.parseColor throws on a malformed string; the preset values such as
                // "#FF9800" parse to opaque colours.
                holder.ivAvatar.imageTintList = ColorStateList.valueOf(Color.parseColor(item.tintColor))
            } else {
                // Rows are recycled, so the tint must be cleared here or a user row could keep a
                // preset's colour.
                holder.ivAvatar.imageTintList = null
            }

            // 显示时间
            if (item.timestamp > 0) {
                // Shows only the hour and minute in the device locale, so a message from an
                // earlier day displays just its time of day.
                val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                holder.tvTime.text = sdf.format(Date(item.timestamp))
            } else {
                // Cleared for the same recycling reason, so entries without messages show no stale
                // time.
                holder.tvTime.text = ""
            }

            // The listener is rebound on every bind so it always refers to the item now in this
            // row.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = contacts.size
    }
}
