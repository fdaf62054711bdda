/*
 * Shows a one-to-one message thread between the stored user and the partner passed in the intent,
 * and lets the user add messages to it. onCreate reads the partner id and name from the intent and
 * the user's id and avatar from the ChildMoneyPrefs preferences, then wires the views and loads
 * the thread. Database reads and writes run on the IO dispatcher and switch to the main thread
 * only to touch views. Each send inserts a row, calls SupabaseManager to push, then reloads the
 * whole list. MessageAdapter draws the user's own messages on the right and all others on the
 * left, choosing the left avatar by sender id.
 */
package com.example.childmoney

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.db.MessageEntity
import com.example.childmoney.sync.SupabaseManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any load or send; being lateinit, reading it earlier throws.
     */
    private lateinit var db: AppDatabase
    private lateinit var rvMessages: RecyclerView
    private lateinit var etMessage: EditText
    private lateinit var btnSend: Button
    
    /**
     * Stays empty when no id is stored, and is then used as-is both in the query and as the sender
     * of new messages.
     */
    private var myOpenid: String = ""
    private var otherOpenid: String = "" // 聊天对象的 OpenID (可能为空)
    private var myAvatar: String? = null

    companion object {
        /**
         * MessageAdapter compares sender_openid against both ids to pick the left-side icon and
         * tint.
         */
        private const val FEEDBACK_OPENID = "oqPBS2XXbIgqR6wwRav3utQKLNq0" // 会话管理器
        private const val SYSTEM_OPENID = "oqPBS2XXbIgqR6wwRav3utQKLNq1"   // 系统消息
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        db = AppDatabase.getDatabase(this)
        
        // 获取传入的目标对象 ID
        otherOpenid = intent.getStringExtra("other_openid") ?: ""
        // Falls back to a generic title when the caller passes no name.
        val otherName = intent.getStringExtra("other_name") ?: "聊天"

        findViewById<TextView>(R.id.tvTitle).text = otherName

        val sharedPref = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        myOpenid = sharedPref.getString("wechat_openid", "") ?: ""
        myAvatar = sharedPref.getString("parent_avatar", "")

        // initViews must run first because refreshMessages later writes the adapter into
        // rvMessages, which would still be uninitialised otherwise.
        initViews()
        refreshMessages()
        
        // 如果是查看系统消息，禁用输入框
        if (otherOpenid == SYSTEM_OPENID) {
            findViewById<View>(R.id.layoutInput).visibility = View.GONE
        }
    }

    private fun initViews() {
        rvMessages = findViewById(R.id.rvMessages)
        rvMessages.layoutManager = LinearLayoutManager(this)
        etMessage = findViewById(R.id.etMessage)
        btnSend = findViewById(R.id.btnSend)
        
        val btnBack = findViewById<ImageView>(R.id.btnBack)

        btnBack.setOnClickListener { finish() }
        btnSend.setOnClickListener {
            // Trimming means whitespace-only input sends nothing, and "  hi " is sent as "hi".
            val text = etMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                sendMessage(text)
            }
        }
    }

    private fun refreshMessages() {
        // The query runs off the main thread; only its result is applied on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val messages = db.messageDao().getChatMessages(myOpenid, otherOpenid)
            withContext(Dispatchers.Main) {
                // A new adapter is built on every refresh rather than updating the old one, so the
                // list always matches the latest query.
                rvMessages.adapter = MessageAdapter(messages, myOpenid, myAvatar, otherOpenid)
                // Scrolls to the last row of the returned list, so with 5 messages it shows
                // position 4.
                rvMessages.scrollToPosition(messages.size - 1)
            }
        }
    }

    private fun sendMessage(text: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // timestamp and updated_at each read the clock separately, so they can differ by a
            // millisecond.
            val message = MessageEntity(
                sender_openid = myOpenid,
                receiver_openid = otherOpenid, // 发送给指定对象
                content = text,
                timestamp = System.currentTimeMillis(),
                updated_at = System.currentTimeMillis(),
                sync_state = 1
            )
            // The insert completes before the push call in this coroutine, so the new row is
            // already stored when pushLocalChanges runs.
            db.messageDao().insert(message)
            
            // 触发同步推送到 Supabase
            SupabaseManager.getInstance(this@ChatActivity).pushLocalChanges("global")
            
            // refreshMessages starts its own IO coroutine, so the list reload does not block the
            // main thread here.
            withContext(Dispatchers.Main) {
                etMessage.setText("")
                refreshMessages()
            }
        }
    }

    class MessageAdapter(
        private val messages: List<MessageEntity>,
        private val myOpenid: String,
        private val myAvatarUrl: String?,
        private val otherOpenid: String // 聊天对象的ID
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val TYPE_LEFT = 0
            private const val TYPE_RIGHT = 1
        }

        override fun getItemViewType(position: Int): Int {
            // Only an exact match with myOpenid goes right; system, feedback and partner messages
            // all go left.
            return if (messages[position].sender_openid == myOpenid) TYPE_RIGHT else TYPE_LEFT
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_LEFT) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_left, parent, false)
                return LeftViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_right, parent, false)
                return RightViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val msg = messages[position]
            // Formats hours and minutes in 24-hour form, so a message sent at 14:05 shows "14:05"
            // with no date.
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msg.timestamp))

            if (holder is LeftViewHolder) {
                holder.tvContent.text = msg.content
                holder.tvTime.text = time
                
                // 根据发送者，设置不同的图标
                // 这里简单通过 sender_openid 判断
                // 如果是系统消息(SYSTEM_OPENID)或者会话(FEEDBACK_OPENID)
                if (msg.sender_openid == SYSTEM_OPENID) {
                    holder.ivAvatar.setImageResource(R.drawable.ic_bell);
                    // 简单设置颜色
                    holder.ivAvatar.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF9800"))
                } else if (msg.sender_openid == FEEDBACK_OPENID) {
                     holder.ivAvatar.setImageResource(R.drawable.ic_user);
                     holder.ivAvatar.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#2196F3"))
                } else {
                    holder.ivAvatar.setImageResource(R.drawable.ic_user)
                    holder.ivAvatar.imageTintList = null
                }

            } else if (holder is RightViewHolder) {
                holder.tvContent.text = msg.content
                holder.tvTime.text = time
                
                // A null or empty URL falls back to the default icon; otherwise Glide loads it
                // cropped to a circle, with that icon shown while loading.
                if (!myAvatarUrl.isNullOrEmpty()) {
                    Glide.with(holder.itemView.context)
                        .load(myAvatarUrl)
                        .circleCrop()
                        .placeholder(R.drawable.ic_user)
                        .into(holder.ivAvatar)
                } else {
                    holder.ivAvatar.setImageResource(R.drawable.ic_user)
                }
            }
        }

        override fun getItemCount() = messages.size

        class LeftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
            val tvContent: TextView = view.findViewById(R.id.tvContent)
            val tvTime: TextView = view.findViewById(R.id.tvTime)
        }

        class RightViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
            val tvContent: TextView = view.findViewById(R.id.tvContent)
            val tvTime: TextView = view.findViewById(R.id.tvTime)
        }
    }
}
