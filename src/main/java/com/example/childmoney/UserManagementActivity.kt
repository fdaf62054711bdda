/*
 * Lists a family's child accounts from the local AppDatabase and lets the user add, edit and
 * soft-delete them, or show an invitation code for linking a child's device. Each change writes
 * the row with a fresh updated_at and a nonzero sync_state, then calls triggerSync, which passes
 * the row's family id to SupabaseManager.pushLocalChanges in a background coroutine. Database work
 * runs on Dispatchers.IO inside lifecycleScope and switches to Dispatchers.Main for toasts,
 * dialogs and the adapter. The selected child and the owner come from the ChildMoneyPrefs shared
 * preferences, and refreshList builds a fresh UserAdapter after every change. The fromSetup intent
 * extra makes back and cancel lead to MainActivity.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.childmoney.db.AppDatabase
import com.example.childmoney.db.UserEntity
import com.example.childmoney.sync.SupabaseManager
import com.google.android.material.textfield.TextInputEditText

import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

import kotlin.random.asKotlinRandom

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class UserManagementActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method runs; every DAO call below goes through it.
     */
    private lateinit var db: AppDatabase
    private lateinit var rvUsers: RecyclerView
    /**
     * Id of the child shown as selected, loaded from the current_user_id preference. The add and
     * delete paths update this field whenever they also write that key, so the adapter's highlight
     * matches the stored choice.
     */
    private var currentUserId: String? = null
    /**
     * Id of the owner row, read once from owner_user_id. Its row decides the family id for new
     * children and whether the associate link is shown.
     */
    private var ownerUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_management)

        db = AppDatabase.getDatabase(this)
        // The same preference file name and keys are read again in the dialogs, so they must stay
        // in step with these.
        val prefs = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getString("current_user_id", null)
        ownerUserId = prefs.getString("owner_user_id", null)

        rvUsers = findViewById(R.id.rvUsers)
        rvUsers.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            handleBackAction()
        }

        findViewById<ImageView>(R.id.btnAddUser).setOnClickListener {
            showAddUserDialog()
        }

        // The list loads asynchronously, so the add dialog below may appear before any rows do.
        refreshList()

        // 检查是否需要直接弹出新增窗口
        if (intent.getBooleanExtra("showAddDialog", false)) {
            showAddUserDialog()
        }

        // 统一处理物理返回按钮
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackAction()
            }
        })
    }

    /**
     * With fromSetup, leaving starts MainActivity with NEW_TASK and CLEAR_TOP, which brings an
     * existing MainActivity in the task forward and clears activities above it, then finishes this
     * one. Otherwise it only finishes.
     */
    private fun handleBackAction() {
        if (intent.getBooleanExtra("fromSetup", false)) {
            // 如果是来自初始化流程，返回到主页
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    /**
     * Loads children and the owner on IO, then installs a new adapter on main; nothing is diffed,
     * and the whole list is rebound on each call.
     */
    private fun refreshList() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Only rows whose role is exactly "child" are listed; the owner and any other role are
            // left out.
            val childEntities = db.userDao().getAllUsers().filter { it.role == "child" }
            val ownerEntity = db.userDao().getUserById(ownerUserId ?: "")

            val childUsers = childEntities.map { toModel(it) }

            withContext(Dispatchers.Main) {
                // If the owner row is missing, its role defaults to "parent", which keeps the
                // associate link visible. The ids are captured here, so a later change to
                // currentUserId shows only after the next refreshList.
                val adapter = UserAdapter(
                    childUsers,
                    currentUserId ?: "",
                    ownerEntity?.role ?: "parent",
                    onEdit = { user -> showEditUserDialog(user) },
                    onDelete = { user -> showDeleteConfirmDialog(user) },
                    onAssociate = { user -> showAssociateDialog(user) }
                )
                rvUsers.adapter = adapter
            }
        }
    }

    /**
     * Shows a six-digit invitation code for a child. It reuses the stored code while that code is
     * unexpired; otherwise it creates, stores and syncs a new one first.
     */
    private fun showAssociateDialog(user: User) {
        lifecycleScope.launch(Dispatchers.IO) {
            val entity = db.userDao().getUserById(user.id) ?: return@launch
            // invitation_code holds a JSON object with "code" and "expire". A null column, or text
            // that fails to parse, leaves codeInfo null and forces a new code.
            var codeInfo = try { 
                entity.invitation_code?.let { 
                    JSONObject(it)
                } 
            } catch(e: Exception) { null }
            
            val currentTime = System.currentTimeMillis()
            // Expiry is in epoch milliseconds. A code whose expire equals the current time still
            // counts as valid; only strictly earlier ones are replaced.
            if (codeInfo == null || codeInfo.getLong("expire") < currentTime) {
                // SecureRandom drives the pick, and the inclusive range 100000..999999 always
                // yields exactly six digits with no leading zero.
                val newCode = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the code lasts one day, matching the
                // dialog text. The product fits in Int and widens when added to the Long.
                val expire = currentTime + 24 * 60 * 60 * 1000
                val openid = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
                    .getString("wechat_openid", null)
                
                // Keeps an existing family id. Failing that, it uses the stored WeChat openid, and
                // failing that, the first eight characters of a random UUID in upper case; the
                // chosen id is then saved on the child row.
                val familyId = entity.family_id ?: openid ?: UUID.randomUUID().toString().substring(0, 8).uppercase()
                
                val jsonObj = JSONObject().apply {
                    put("code", newCode)
                    put("expire", expire)
                }
                
                // sync_state 1 marks the row as changed for the sync push. family_id is written
                // too, so a newly chosen id is reused on the next call.
                db.userDao().update(entity.copy(
                    family_id = familyId,
                    invitation_code = jsonObj.toString(),
                    updated_at = System.currentTimeMillis(),
                    sync_state = 1
                ))
                // The push runs in its own coroutine and is not awaited; the dialog appears
                // whether or not it succeeds.
                triggerSync(familyId)
                codeInfo = jsonObj
            }

            // At this point codeInfo is either the unexpired stored object or the one just
            // created.
            val code = codeInfo.getString("code")
            withContext(Dispatchers.Main) {
                AlertDialog.Builder(this@UserManagementActivity)
                    .setTitle("关联家庭端")
                    .setMessage("请在孩子的设备上登录并输入以下邀请码来关联家庭：\n\n邀请码：${code}\n有效期：24小时")
                    .setPositiveButton("确定", null)
                    .show()
            }
        }
    }

    /**
     * A null family id starts no push, so the changed row keeps its sync_state locally.
     */
    private fun triggerSync(familyId: String?) {
        if (familyId != null) {
            lifecycleScope.launch(Dispatchers.IO) {
                SupabaseManager.getInstance(this@UserManagementActivity).pushLocalChanges(familyId)
            }
        }
    }

    /**
     * Add form. The age falls back to 6 when the field holds non-numeric text, and any gender
     * other than the boy button counts as 1.
     */
    private fun showAddUserDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_user, null)
        val etName = dialogView.findViewById<TextInputEditText>(R.id.etUserName)
        val etAge = dialogView.findViewById<TextInputEditText>(R.id.etUserAge)
        val rgGender = dialogView.findViewById<RadioGroup>(R.id.rgUserGender)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnSave = dialogView.findViewById<Button>(R.id.btnSave)

        val alertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // A transparent window background lets the inflated layout's own shape and corners show.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        btnCancel.setOnClickListener {
            // During setup, cancel leaves the screen entirely instead of only closing the dialog.
            if (intent.getBooleanExtra("fromSetup", false)) {
                handleBackAction() // 如果是从欢迎页进来，取消则退回主页
            } else {
                alertDialog.dismiss()
            }
        }

        btnSave.setOnClickListener {
            val name = etName.text.toString()
            val ageStr = etAge.text.toString()

            // Only emptiness is checked, so a name made of spaces passes.
            if (name.isNotEmpty() && ageStr.isNotEmpty()) {
                val age = ageStr.toIntOrNull() ?: 6
                val gender = if (rgGender.checkedRadioButtonId == R.id.rbBoy) 0 else 1

                lifecycleScope.launch(Dispatchers.IO) {
                    val allUsers = db.userDao().getAllUsers()
                    // The limit counts every row returned by getAllUsers, not only children; with
                    // six or more rows, nothing is inserted.
                    if (allUsers.size >= 6) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@UserManagementActivity, "孩子数量已达上限 (5个)", Toast.LENGTH_LONG).show()
                        }
                        return@launch
                    }

                    val owner = db.userDao().getUserById(ownerUserId ?: "")
                    val prefs = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE)
                    val openid = prefs.getString("wechat_openid", null)
                    // The family id comes from the owner row, then the WeChat openid, then the
                    // owner's own id. It may still be null, in which case triggerSync does
                    // nothing.
                    val familyId = owner?.family_id ?: (openid ?: ownerUserId)

                    val newChild = UserEntity(
                        family_id = familyId,
                        name = name,
                        gender = gender,
                        age = age,
                        role = "child",
                        updated_at = System.currentTimeMillis(),
                        sync_state = 1
                    )
                    // newChild.id is read below, so the id must already be set when UserEntity is
                    // built, not assigned by insert.
                    db.userDao().insert(newChild)
                    triggerSync(familyId)

                    // 如果当前没有 current_user，把新加的设为 current_user
                    if (prefs.getString("current_user_id", null) == null) {
                        prefs.edit().putString("current_user_id", newChild.id).apply()
                        currentUserId = newChild.id
                    }

                    withContext(Dispatchers.Main) {
                        // In setup, the activity returns to MainActivity through handleBackAction
                        // and finishes, so the dialog is not dismissed here.
                        if (intent.getBooleanExtra("fromSetup", false)) {
                            // 如果是首次设置，直接回主页，不刷新当前弹窗
                            Toast.makeText(this@UserManagementActivity, "添加成功", Toast.LENGTH_SHORT).show()
                            handleBackAction() // 这里会带着标志回主页
                        } else {
                            refreshList()
                            alertDialog.dismiss()
                        }
                    }
                }
            } else {
                Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            }
        }

        alertDialog.show()
    }

    /**
     * Reuses the add layout, prefilled from the model. Saving copies the stored row, so fields not
     * on the form, such as family_id and invitation_code, are kept.
     */
    private fun showEditUserDialog(user: User) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_user, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val etName = dialogView.findViewById<TextInputEditText>(R.id.etUserName)
        val etAge = dialogView.findViewById<TextInputEditText>(R.id.etUserAge)
        val rgGender = dialogView.findViewById<RadioGroup>(R.id.rgUserGender)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnSave = dialogView.findViewById<Button>(R.id.btnSave)

        tvTitle.text = "修改信息"
        etName.setText(user.name)
        // Locale.CHINA fixes the number format, so the field gets ASCII digits whatever the device
        // locale is.
        etAge.setText(String.format(Locale.CHINA, "%d", user.age))
        rgGender.check(if (user.gender == 0) R.id.rbBoy else R.id.rbGirl)

        val alertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        btnCancel.setOnClickListener { alertDialog.dismiss() }

        btnSave.setOnClickListener {
            val name = etName.text.toString()
            val ageStr = etAge.text.toString()

            // Same checks and fallbacks as the add form: a non-numeric age becomes 6, and no boy
            // selection means gender 1.
            if (name.isNotEmpty() && ageStr.isNotEmpty()) {
                val age = ageStr.toIntOrNull() ?: 6
                val gender = if (rgGender.checkedRadioButtonId == R.id.rbBoy) 0 else 1

                lifecycleScope.launch(Dispatchers.IO) {
                    val storedUser = db.userDao().getUserById(user.id)
                    // If the row has vanished, nothing is written, but the list still refreshes
                    // and the dialog still closes.
                    if (storedUser != null) {
                        val finalEntity = storedUser.copy(
                            name = name,
                            gender = gender,
                            age = age,
                            updated_at = System.currentTimeMillis(),
                            sync_state = 1
                        )
                        db.userDao().update(finalEntity)
                        triggerSync(finalEntity.family_id)
                    }
                    withContext(Dispatchers.Main) {
                        refreshList()
                        alertDialog.dismiss()
                    }
                }
            } else {
                Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            }
        }

        alertDialog.show()
    }

    /**
     * Refuses when at most one child row exists. Otherwise it asks for confirmation, soft-deletes
     * the row, moves the selection off the deleted child and refreshes.
     */
    private fun showDeleteConfirmDialog(user: User) {
        lifecycleScope.launch(Dispatchers.IO) {
            val allChildren = db.userDao().getAllUsers().filter { it.role == "child" }
            // The count uses the same role filter as the list and is checked before the
            // confirmation dialog opens.
            if (allChildren.size <= 1) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@UserManagementActivity, "至少需要保留一个孩子账号", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }

            withContext(Dispatchers.Main) {
                AlertDialog.Builder(this@UserManagementActivity)
                    .setTitle("删除孩子账号")
                    .setMessage(String.format(Locale.CHINA, "确定要删除「%s」吗？该账号的所有记录都将丢失！", user.name))
                    .setPositiveButton("删除") { _, _ ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            val targetUser = db.userDao().getUserById(user.id)
                            if (targetUser != null) {
                                // Deletion only marks the row with sync_state 2 and a new
                                // timestamp. The row stays in the database for sync to push.
                                db.userDao().update(targetUser.copy(
                                    updated_at = System.currentTimeMillis(),
                                    sync_state = 2
                                ))
                                triggerSync(targetUser.family_id)
                            }

                            // The selection moves only if the deleted child was the selected one,
                            // and it goes to the first other child row returned. If none remain,
                            // the preference keeps the deleted id.
                            if (currentUserId == user.id) {
                                // The deleted id is excluded explicitly because the marked row
                                // stays in the table and may still be returned.
                                val remaining = db.userDao().getAllUsers().filter { it.role == "child" && it.id != user.id }
                                withContext(Dispatchers.Main) {
                                    if (remaining.isNotEmpty()) {
                                        val nextId = remaining[0].id
                                        val prefs = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE)
                                        prefs.edit().putString("current_user_id", nextId).apply()
                                        currentUserId = nextId
                                    }
                                }
                            }
                            withContext(Dispatchers.Main) {
                                refreshList()
                            }
                        }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }
    }

    /**
     * Arguments are positional, so their order must match the parameters of User's constructor.
     */
    private fun toModel(entity: UserEntity): User {
        return User(
            entity.id,
            entity.name,
            entity.gender,
            entity.age,
            entity.regular_amount,
            entity.regular_frequency,
            entity.role,
            entity.family_id,
            entity.invitation_code
        )
    }

    /**
     * Shows a fixed list snapshot and sends the edit, delete and associate actions back to the
     * activity through the three callbacks.
     */
    class UserAdapter(
        private val users: List<User>,
        private val currentUserId: String,
        private val ownerRole: String,
        private val onEdit: (User) -> Unit,
        private val onDelete: (User) -> Unit,
        private val onAssociate: (User) -> Unit
    ) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {

        /**
         * Child views are looked up once per holder and reused on every bind.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvUserName)
            val tvInfo: TextView = view.findViewById(R.id.tvUserInfo)
            val btnEdit: View = view.findViewById(R.id.btnEditUser)
            val btnDelete: View = view.findViewById(R.id.btnDeleteUser)
            val tvAssociate: View = view.findViewById(R.id.tvAssociateChild)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_management, parent, false)
            return ViewHolder(view)
        }

        /**
         * Listeners are set again on every bind, so a recycled holder acts on the user it now
         * shows.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val user = users[position]
            val genderStr = if (user.gender == 0) "男孩" else "女孩"
            holder.tvInfo.text = String.format(Locale.CHINA, "%d 岁 | %s", user.age, genderStr)

            // The selected child gets a suffix and green text. The else branch resets the text and
            // color because holders are recycled.
            if (user.id == currentUserId) {
                holder.tvName.text = String.format(Locale.CHINA, "%s (当前选择)", user.name)
                holder.tvName.setTextColor(Color.parseColor("#4CAF50"))
            } else {
                holder.tvName.text = user.name
                holder.tvName.setTextColor(Color.parseColor("#333333"))
            }

            // The associate link shows only when the owner's role is "parent"; GONE also removes
            // its space from the layout.
            if (ownerRole == "parent") {
                holder.tvAssociate.visibility = View.VISIBLE
                holder.tvAssociate.setOnClickListener { onAssociate(user) }
            } else {
                holder.tvAssociate.visibility = View.GONE
            }

            holder.btnEdit.setOnClickListener { onEdit(user) }
            holder.btnDelete.setOnClickListener { onDelete(user) }
        }

        /**
         * The count follows the snapshot, so changes appear only through a new adapter from
         * refreshList.
         */
        override fun getItemCount(): Int = users.size
    }
}
