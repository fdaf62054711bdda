/*
 * Shows a chat-style feedback screen where a signed-in parent sends text and images and reads
 * replies. onCreate reads the token and profile from shared preferences, fetches the feedback list
 * once, then starts a main-thread handler loop that refetches every 10 seconds until onDestroy
 * removes it. Fetches and sends run through OkHttp callbacks off the main thread and switch back
 * with runOnUiThread before touching lists, views or adapters. The messages and selectedImages
 * lists belong to the activity and are handed by reference to the two adapters, so each change to
 * them is followed by a notify call.
 */
package com.example.childmoney

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class FeedbackActivity : AppCompatActivity() {

    // Data Models
    data class FeedbackApiResponse(val code: Int, val message: String?, val data: FeedbackData?)
    /**
     * Envelope for the list call; only code 0 is treated as success, and any other code leaves the
     * shown messages unchanged.
     */
    data class FeedbackListResponse(val code: Int, val message: String?, val data: FeedbackListData?)
    /**
     * Carries two alternative arrays for the same items; the reader takes list first and falls
     * back to data when list is null.
     */
    data class FeedbackListData(val list: List<FeedbackData>?, val data: List<FeedbackData>?)
    
    /**
     * Only fileID is read here: it becomes the string that message rows hand to Glide, while
     * cloudPath is never used.
     */
    data class CloudImage(val fileID: String, val cloudPath: String)
    
    /**
     * One submitted feedback as returned by the server; every field is nullable so a missing JSON
     * key simply stays null and later code substitutes defaults.
     */
    data class FeedbackData(
        val id: String?,
        val feedbackId: String?,
        val status: String?,
        val content: String?,
        val createdAt: String?,
        val images: List<CloudImage>?,
        val reply: String?
    )
    
    /**
     * One chat bubble; isMe picks the layout, and being a data class lets updateMessages compare a
     * rebuilt list against the shown one field by field.
     */
    data class FeedbackMsg(
        val id: String,
        val content: String,
        val imageUrls: List<String>, // Cloud fileIDs
        val isMe: Boolean
    )

    // Views
    private lateinit var rvMessages: RecyclerView
    private lateinit var rvSelectedImages: RecyclerView
    private lateinit var etContent: EditText
    private lateinit var btnSend: ImageView
    private lateinit var ivAddImage: ImageView
    
    // Adapters
    private lateinit var msgAdapter: FeedbackMsgAdapter
    private lateinit var imgAdapter: SelectedImageAdapter
    
    // Data
    private val messages = mutableListOf<FeedbackMsg>()
    /**
     * The same list object is passed to SelectedImageAdapter, so adding or removing here changes
     * what it shows once updateImagePreview notifies it.
     */
    private val selectedImages = mutableListOf<Uri>()
    /**
     * onCreate finishes the activity when this is null, so every request built later sends a
     * non-null token in its Bearer header.
     */
    private var accessToken: String? = null
    private var parentNickname: String? = null
    /**
     * Empty string when no avatar was stored; the message adapter reads it on every bind of the
     * user's own bubbles.
     */
    private var parentAvatar: String? = null
    
    // Polling
    private val handler = Handler(Looper.getMainLooper())
    private val pollingInterval = 10000L // 10 seconds
    /**
     * Reschedules itself after starting each fetch; because the fetch is asynchronous, the 10
     * second gap runs from one call to the next, not from a response to the next call.
     */
    private val pollingRunnable = object : Runnable {
        override fun run() {
            fetchFeedbackList()
            handler.postDelayed(this, pollingInterval)
        }
    }
    
    private val API_URL = "https://feedback-api.example/api/feedback"

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. The limit is 2 * 1024 * 1024 = 2,097,152 bytes, so a file of 2,500,000 bytes shows
     * the toast while one of exactly 2,097,152 bytes is accepted.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            // Check size (approx check)
            val size = getFileSize(it)
            if (size > 2 * 1024 * 1024) {
                Toast.makeText(this, "图片大小不能超过2MB", Toast.LENGTH_SHORT).show()
                return@let
            }
            // The same image can be added twice; the remove callback then deletes one occurrence
            // per tap.
            selectedImages.add(it)
            updateImagePreview()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        val prefs = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE)
        accessToken = prefs.getString("access_token", null)
        parentNickname = prefs.getString("parent_nickname", "")
        parentAvatar = prefs.getString("parent_avatar", "")

        // Returning before initViews means the lateinit views and adapters are never set and
        // polling never starts; onDestroy then has no callbacks to remove.
        if (accessToken == null) {
            Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initViews()
        setupRecyclerViews()
        fetchFeedbackList()
        
        // Start polling for replies
        startPolling()
    }
    
    /**
     * The first poll waits one full interval because onCreate has just fetched directly.
     */
    private fun startPolling() {
        handler.postDelayed(pollingRunnable, pollingInterval)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Without this the runnable would keep rescheduling itself and fetching for an activity
        // that is gone.
        handler.removeCallbacks(pollingRunnable)
    }

    private fun initViews() {
        rvMessages = findViewById(R.id.rvMessages)
        rvSelectedImages = findViewById(R.id.rvSelectedImages)
        etContent = findViewById(R.id.etContent)
        btnSend = findViewById(R.id.btnSend)
        ivAddImage = findViewById(R.id.ivAddImage)

        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        
        ivAddImage.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        btnSend.setOnClickListener {
            sendFeedback()
        }
    }

    private fun setupRecyclerViews() {
        // Message List
        msgAdapter = FeedbackMsgAdapter(messages)
        rvMessages.layoutManager = LinearLayoutManager(this)
        rvMessages.adapter = msgAdapter

        // Selected Images
        imgAdapter = SelectedImageAdapter(selectedImages) { uri ->
            selectedImages.remove(uri)
            updateImagePreview()
        }
        rvSelectedImages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSelectedImages.adapter = imgAdapter
    }

    /**
     * Reads the size column of the first row the provider returns for the picked content.
     */
    private fun getFileSize(uri: Uri): Long {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
            if (sizeIndex >= 0 && cursor.moveToFirst()) return cursor.getLong(sizeIndex)
        }
        // 0 is returned when the provider gives no cursor, row or size, which counts as within the
        // limit.
        return 0
    }

    /**
     * Hides the strip when nothing is selected; the notify call only runs while at least one image
     * remains.
     */
    private fun updateImagePreview() {
        if (selectedImages.isEmpty()) {
            rvSelectedImages.visibility = View.GONE
        } else {
            rvSelectedImages.visibility = View.VISIBLE
            imgAdapter.notifyDataSetChanged()
        }
    }

    // Fetch List (Simulated Chat)
    private fun fetchFeedbackList() {
        val client = OkHttpClient()
        // Always asks for page 1 with 50 items, so only those 50 feedback entries can become
        // messages.
        val json = mapOf("action" to "userList", "page" to 1, "pageSize" to 50)
        
        val body = Gson().toJson(json).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(ServerConfig.url(this, API_URL))
            .addHeader("Authorization", "Bearer $accessToken")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Feedback", "Fetch list failed", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread before the status check, because string()
                // does blocking I/O and may only be read once.
                val responseBody = response.body?.string()
                if (response.isSuccessful && responseBody != null) {
                    try {
                        val listResponse = Gson().fromJson(responseBody, FeedbackListResponse::class.java)
                        // Errors are only logged, so a failed or rejected poll just leaves the
                        // list as is until the next tick.
                        if (listResponse.code == 0) {
                            runOnUiThread {
                                // Robustly get list from either 'list' or 'data' field
                                val dataList = listResponse.data?.list ?: listResponse.data?.data
                                updateMessages(dataList)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Feedback", "Parse list failed", e)
                    }
                }
            }
        })
    }

    /**
     * Rebuilds the whole conversation from the server items and swaps it in only when something
     * differs.
     */
    private fun updateMessages(newList: List<FeedbackData>?) {
        if (newList == null) return
        
        // Convert to message list: 
        // 1. Welcome
        // 2. My feedback
        // 3. Admin reply (if any)
        val tempMsgs = mutableListOf<FeedbackMsg>()
        // Added first on every rebuild, so after any update the list holds at least one entry and
        // the scroll index below is never negative.
        tempMsgs.add(FeedbackMsg("system_welcome", "您好！请描述您遇到的问题或建议，我们会尽快为您处理。", emptyList(), false))
        
        // Sort by createdAt ascending
        val sortedList = newList.sortedBy { it.createdAt }
        
        for (item in sortedList) {
            // My message
            val imageUrls = item.images?.map { it.fileID } ?: emptyList()
            // Falls back from feedbackId to id to "0" for the bubble id, and to an empty string
            // for missing content.
            tempMsgs.add(FeedbackMsg(item.feedbackId ?: item.id ?: "0", item.content ?: "", imageUrls, true))
            
            // Admin reply
            if (!item.reply.isNullOrEmpty()) {
                // The reply bubble is placed directly after the feedback it answers, so each reply
                // shows under its own question.
                tempMsgs.add(FeedbackMsg("reply_${item.feedbackId}", item.reply, emptyList(), false))
            }
        }
        
        // Uses data-class equality across all fields, so a poll that returns the same data neither
        // redraws nor scrolls the list.
        if (tempMsgs != messages) {
            messages.clear()
            messages.addAll(tempMsgs)
            msgAdapter.notifyDataSetChanged()
            // Jumps to the newest bubble, which after sorting is the latest feedback or its reply.
            rvMessages.scrollToPosition(messages.size - 1)
        }
    }

    private fun sendFeedback() {
        val content = etContent.text.toString().trim()
        // A message needs text after trimming or at least one image; whitespace-only text with no
        // images is refused.
        if (content.isEmpty() && selectedImages.isEmpty()) {
            Toast.makeText(this, "请输入内容或上传图片", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until a callback re-enables it, so a second tap cannot start
        // another send meanwhile.
        btnSend.isEnabled = false
        btnSend.alpha = 0.5f

        // Convert images to Base64
        val base64Images = mutableListOf<String>()
        for (uri in selectedImages) {
            // Images that cannot be read are dropped, so the request can carry fewer images than
            // were selected.
            uriToBase64(uri)?.let { base64Images.add(it) }
        }

        // nickname and avatar come from preferences and may be empty strings when nothing was
        // stored.
        val payload = mapOf(
            "action" to "create",
            "content" to content,
            "imageBase64List" to base64Images,
            "nickname" to parentNickname,
            "avatar" to parentAvatar
        )

        val client = OkHttpClient()
        val body = Gson().toJson(payload).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(ServerConfig.url(this, API_URL))
            .addHeader("Authorization", "Bearer $accessToken")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@FeedbackActivity, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    btnSend.isEnabled = true
                    btnSend.alpha = 1.0f
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read before switching threads, since the body must not be read on the main
                // thread.
                val responseBody = response.body?.string()
                runOnUiThread {
                    // The button is re-enabled first so every outcome below, success or error,
                    // leaves it usable.
                    btnSend.isEnabled = true
                    btnSend.alpha = 1.0f
                    if (response.isSuccessful && responseBody != null) {
                        try {
                            val resData = Gson().fromJson(responseBody, FeedbackApiResponse::class.java)
                            if (resData.code == 0) {
                                etContent.setText("")
                                selectedImages.clear()
                                updateImagePreview()
                                // Clears the draft and fetches at once so the new message appears
                                // without waiting for the next poll.
                                fetchFeedbackList() // Refresh list
                            } else {
                                Toast.makeText(this@FeedbackActivity, "错误: ${resData.message}", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@FeedbackActivity, "解析失败", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@FeedbackActivity, "发送失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Builds a data URI such as "data:image/png;base64,<encoded bytes>", falling back to
     * image/jpeg when the resolver reports no type. NO_WRAP keeps the encoded text on one line
     * inside the JSON, and any exception gives null.
     */
    private fun uriToBase64(uri: Uri): String? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val bytes = inputStream?.readBytes()
            inputStream?.close()
            if (bytes != null) {
                val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
                "data:$mimeType;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    // --- Adapters ---

    inner class FeedbackMsgAdapter(private val list: List<FeedbackMsg>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        
        /**
         * Values returned by getItemViewType and checked in onCreateViewHolder to choose between
         * the two bubble layouts.
         */
        private val TYPE_ME = 1
        private val TYPE_OTHER = 0

        override fun getItemViewType(position: Int): Int {
            return if (list[position].isMe) TYPE_ME else TYPE_OTHER
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_ME) {
                val view = inflater.inflate(R.layout.item_feedback_me, parent, false)
                MeViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.item_feedback_other, parent, false)
                OtherViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = list[position]
            if (holder is MeViewHolder) {
                holder.tvContent.text = item.content
                
                // Handle images
                if (item.imageUrls.isNotEmpty()) {
                    holder.glImages.visibility = View.VISIBLE
                    // Holders are recycled, so old thumbnails must be removed first or images from
                    // the previously bound message would pile up in the grid.
                    holder.glImages.removeAllViews()
                    
                    for (fileID in item.imageUrls) {
                        val imgView = ImageView(holder.itemView.context)
                        // Converts 100 dp to pixels, e.g. density 2.0 gives 200 px; the margins of
                        // 4 are raw pixels and are not scaled.
                        val size = (100 * holder.itemView.resources.displayMetrics.density).toInt()
                        val params = GridLayout.LayoutParams().apply {
                            width = size
                            height = size
                            setMargins(4, 4, 4, 4)
                        }
                        imgView.layoutParams = params
                        imgView.scaleType = ImageView.ScaleType.CENTER_CROP
                        
                        // The stored fileID string is passed to Glide as is, so whether it loads
                        // depends on Glide being able to resolve that value.
                        Glide.with(imgView)
                            .load(fileID)
                            .placeholder(R.drawable.bg_card_input) // Placeholder
                            .into(imgView)
                            
                        holder.glImages.addView(imgView)
                    }
                } else {
                    holder.glImages.visibility = View.GONE
                }
                
                // Avatar
                if (!parentAvatar.isNullOrEmpty()) {
                    // Circle-cropped, with ic_user shown while the image is loading.
                    Glide.with(holder.ivAvatar).load(parentAvatar).circleCrop().placeholder(R.drawable.ic_user).into(holder.ivAvatar)
                }
                
            } else if (holder is OtherViewHolder) {
                // Bubbles from the other side never show images, and all of them use the launcher
                // foreground as their avatar.
                holder.tvContent.text = item.content
                // Admin avatar
                Glide.with(holder.ivAvatar).load(R.mipmap.ic_launcher_foreground).circleCrop().into(holder.ivAvatar)
            }
        }

        override fun getItemCount(): Int = list.size

        inner class MeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvContent: TextView = view.findViewById(R.id.tvContent)
            val glImages: GridLayout = view.findViewById(R.id.glImages)
            val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
        }

        inner class OtherViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvContent: TextView = view.findViewById(R.id.tvContent)
            val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
        }
    }

    /**
     * Shows the images picked for the next message; it reads the activity's list directly and
     * leaves all changes to the onRemove callback.
     */
    inner class SelectedImageAdapter(
        private val list: List<Uri>,
        private val onRemove: (Uri) -> Unit
    ) : RecyclerView.Adapter<SelectedImageAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selected_image, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val uri = list[position]
            Glide.with(holder.ivImage).load(uri).centerCrop().into(holder.ivImage)
            // The listener captures the Uri itself rather than the position, so it still refers to
            // the right image after earlier items are removed.
            holder.ivRemove.setOnClickListener { onRemove(uri) }
        }

        override fun getItemCount(): Int = list.size

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val ivImage: ImageView = view.findViewById(R.id.ivImage)
            val ivRemove: ImageView = view.findViewById(R.id.ivRemove)
        }
    }
}
