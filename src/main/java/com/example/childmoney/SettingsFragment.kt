/*
 * Builds a settings screen: the rows get their icon, tint and label in code, and taps go to other
 * activities, dialogs, the share sheet, the clipboard or a toast. State comes from the
 * "ChildMoneyPrefs" preferences file and from DatabaseHelper lookups. The preferences hold the
 * current and owner user ids, nickname, avatar and premium flag. internalRefresh reads the ids
 * into fields, shows or hides the management sections by the owner's role, then fills the profile
 * header and row badges. It runs when the view is built, on every resume through refreshData, and
 * after a data reset.
 */
package com.example.childmoney

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

class SettingsFragment : Fragment() {
    /**
     * Created in onCreateView before the first refresh, and every later database call in this
     * class depends on that order.
     */
    private lateinit var dbHelper: DatabaseHelper
    /**
     * The user whose data the screen shows and resets. It is reloaded from preferences on each
     * refresh and is null when no id is stored.
     */
    private var currentUserId: String? = null
    /**
     * The signed-in account's own user id. Its role decides which sections and which header text
     * appear.
     */
    private var ownerUserId: String? = null

    /**
     * setupRows must run before internalRefresh, because it fills the shared row layouts that the
     * badge updates later write into. Each click lookup uses ?., so a row missing from the layout
     * simply gets no listener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_settings_menu, container, false)
        dbHelper = DatabaseHelper(requireContext())

        setupRows(view)
        internalRefresh(view)

        view.findViewById<View>(R.id.llQuickNotify)?.setOnClickListener {
            startActivity(Intent(requireContext(), MessageListActivity::class.java))
        }
        view.findViewById<View>(R.id.llQuickPremium)?.setOnClickListener { showUnderDevelopment() }
        view.findViewById<View>(R.id.llQuickTask)?.setOnClickListener { shareApp() }

        view.findViewById<View>(R.id.rlChildMgmt)?.setOnClickListener {
            startActivity(Intent(requireContext(), UserManagementActivity::class.java))
        }
        view.findViewById<View>(R.id.rlRegularAllowance)?.setOnClickListener {
            startActivity(Intent(requireContext(), RegularAllowanceActivity::class.java))
        }
        view.findViewById<View>(R.id.rlRewardTaskMgmt)?.setOnClickListener {
            startActivity(Intent(requireContext(), RewardTaskActivity::class.java))
        }
        view.findViewById<View>(R.id.rlInvestmentMgmt)?.setOnClickListener {
            startActivity(Intent(requireContext(), ManageInvestmentsActivity::class.java))
        }
        view.findViewById<View>(R.id.rlTagMgmt)?.setOnClickListener {
            startActivity(Intent(requireContext(), ManageTagsActivity::class.java))
        }
        view.findViewById<View>(R.id.rlResetData)?.setOnClickListener { showResetConfirmationDialog() }
        
        view.findViewById<View>(R.id.rlUserAgreement)?.setOnClickListener { 
            // Both legal documents open inside WebViewActivity, with the title and URL passed as
            // extras.
            openInApp("用户协议", "http://203.0.113.10/User_Agreement.html")
        }
        view.findViewById<View>(R.id.rlPrivacyPolicy)?.setOnClickListener { 
            openInApp("隐私政策", "http://203.0.113.10/Privacy_Policy.html")
        }
        
        view.findViewById<View>(R.id.rlAppRating)?.setOnClickListener { showUnderDevelopment() }
        
        view.findViewById<View>(R.id.rlReportingChannel)?.setOnClickListener {
            // Copies the reporting address as a plain-text clip and repeats it in a long toast, so
            // the user sees what was placed on the clipboard.
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Reporting Email", "report@mail.example")
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), "举报邮箱已复制: report@mail.example", Toast.LENGTH_LONG).show()
        }
        
        view.findViewById<View>(R.id.rlVersionInfo)?.setOnClickListener { showUnderDevelopment() }

        view.findViewById<View>(R.id.btnUpgradeNow)?.setOnClickListener { showUnderDevelopment() }

        view.findViewById<Button>(R.id.btnLogout)?.setOnClickListener {
            logout()
        }

        return view
    }

    /**
     * Clears every key in the preferences file, so the nickname, avatar and premium flag are
     * dropped along with the session ids.
     */
    private fun logout() {
        val sharedPref = requireContext().getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        sharedPref.edit().clear().apply()
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // NEW_TASK combined with CLEAR_TASK removes the existing back stack, so Back from the
        // login screen cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * Each row is an included layout with the same child ids (ivRowIcon, vIconBg, tvRowLabel,
     * tvRowBadge). The colors are hex strings parsed at runtime.
     */
    private fun setupRows(view: View) {
        setupRow(view, R.id.rlChildMgmt, R.drawable.ic_user, "孩子管理", "#E3F2FD", "#2196F3")
        setupRow(view, R.id.rlRegularAllowance, R.drawable.ic_wallet_green, "定期生活费设置", "#E8F5E9", "#4CAF50")
        setupRow(view, R.id.rlRewardTaskMgmt, R.drawable.ic_target, "奖励任务管理", "#FFF3E0", "#FF9800")
        setupRow(view, R.id.rlInvestmentMgmt, R.drawable.ic_trend_up, "理财产品管理", "#F3E5F5", "#9C27B0")
        setupRow(view, R.id.rlTagMgmt, R.drawable.ic_bag, "收支标签管理", "#E0F2F1", "#009688")
        setupRow(view, R.id.rlResetData, R.drawable.ic_delete_outline, "重置当前用户数据", "#FFEBEE", "#F44336")
        
        setupRow(view, R.id.rlUserAgreement, R.drawable.ic_agreement, "用户协议", "#E8EAF6", "#3F51B5")
        setupRow(view, R.id.rlPrivacyPolicy, R.drawable.ic_privacy, "隐私政策", "#E8F5E9", "#4CAF50")
        setupRow(view, R.id.rlAppRating, R.drawable.ic_heart, "应用评分", "#FCE4EC", "#E91E63")
        
        setupRow(view, R.id.rlReportingChannel, R.drawable.ic_bell, "违规举报", "#FFF3E0", "#FF9800")
        // This badge is static text set once at setup, while the other badges are rewritten on
        // each refresh in updateManagementStats.
        view.findViewById<View>(R.id.rlReportingChannel)?.let {
            it.findViewById<TextView>(R.id.tvRowBadge)?.apply {
                visibility = View.VISIBLE
                text = "report@mail.example"
            }
        }

        setupRow(view, R.id.rlVersionInfo, R.drawable.ic_version, "版本信息", "#E0F2F1", "#009688")
    }

    /**
     * Returns silently when the row id is not in the layout. Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse, so both color arguments must be valid
     * hex colors.
     */
    private fun setupRow(parent: View, rowId: Int, iconRes: Int, label: String, bgColor: String, iconColor: String) {
        val row = parent.findViewById<View>(rowId) ?: return
        val iv = row.findViewById<ImageView>(R.id.ivRowIcon)
        val bg = row.findViewById<View>(R.id.vIconBg)
        
        iv?.setImageResource(iconRes)
        iv?.imageTintList = ColorStateList.valueOf(Color.parseColor(iconColor))
        bg?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(bgColor))
        
        row.findViewById<TextView>(R.id.tvRowLabel)?.text = label
    }

    /**
     * The isAdded check and the null-safe view prevent a refresh after detach or while no view
     * exists, when requireContext or the view lookups would fail.
     */
    fun refreshData() {
        if (isAdded) {
            view?.let { internalRefresh(it) }
        }
    }

    /**
     * Preferences are reread each time, so a managed user switched or a family bound in another
     * screen shows up on return.
     */
    private fun internalRefresh(view: View) {
        val sharedPref = requireContext().getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getString("current_user_id", null)
        ownerUserId = sharedPref.getString("owner_user_id", null)
        
        val ownerUser = ownerUserId?.let { dbHelper.getUser(it) }
        // Only an owner whose role is exactly "child" hides the four management and promo
        // sections. A missing owner or any other role shows them.
        if (ownerUser?.role == "child") {
            view.findViewById<View>(R.id.tvCoreMgmtTitle)?.visibility = View.GONE
            view.findViewById<View>(R.id.cvCoreMgmt)?.visibility = View.GONE
            view.findViewById<View>(R.id.cvPremiumPromo)?.visibility = View.GONE
            view.findViewById<View>(R.id.llQuickActions)?.visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.tvCoreMgmtTitle)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.cvCoreMgmt)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.cvPremiumPromo)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.llQuickActions)?.visibility = View.VISIBLE
        }
        
        updateUserInfo(view, sharedPref)
        updateManagementStats(view)
    }

    private fun updateUserInfo(view: View, sharedPref: SharedPreferences) {
        // These defaults apply when a key is absent: a fixed nickname, an empty avatar and
        // non-premium.
        val nickname = sharedPref.getString("parent_nickname", "微信家长")
        val avatar = sharedPref.getString("parent_avatar", "")
        val isPremium = sharedPref.getBoolean("is_premium", false)
        val currentUser = currentUserId?.let { dbHelper.getUser(it) }
        val ownerUser = ownerUserId?.let { dbHelper.getUser(it) }
        
        // The owner's database name takes priority, and the stored nickname appears only when no
        // owner record is found.
        view.findViewById<TextView>(R.id.tvUserName)?.text = ownerUser?.name ?: nickname
        
        val levelTv = view.findViewById<TextView>(R.id.tvUserLevel)
        if (isPremium) {
            levelTv?.text = "高级版"
            levelTv?.setTextColor(Color.parseColor("#FFD700"))
        } else {
            // Any role other than "parent", including a missing owner, gets the child label.
            levelTv?.text = if (ownerUser?.role == "parent") "父母端" else "子女端"
            levelTv?.setTextColor(Color.WHITE)
        }
        
        val avatarIv = view.findViewById<ImageView>(R.id.ivAvatar)
        // A non-empty avatar string is loaded by Glide, circle-cropped, with the default icon as
        // placeholder. Otherwise the default icon is set directly.
        if (!avatar.isNullOrEmpty()) {
            Glide.with(this).load(avatar).placeholder(R.drawable.ic_user).circleCrop().into(avatarIv)
        } else {
            avatarIv.setImageResource(R.drawable.ic_user)
        }
        
        // The second header line stays as the layout left it unless both the current and the owner
        // user are found.
        if (currentUser != null && ownerUser != null) {
            val tvId = view.findViewById<TextView>(R.id.tvUserPhone)
            if (ownerUser.role == "parent") {
                tvId?.text = "当前管理：${currentUser.name}"
            } else {
                // A child with no family id, or whose family id equals its own id, counts as
                // unbound and gets a link to BindFamilyActivity. For example, familyId "u7" on
                // user "u7" shows the link. In the bound case the listener is removed, so one left
                // from an earlier refresh does not linger.
                if (ownerUser.familyId.isNullOrEmpty() || ownerUser.familyId == ownerUser.id) {
                    tvId?.text = "点击关联家庭"
                    tvId?.setOnClickListener {
                        startActivity(Intent(requireContext(), BindFamilyActivity::class.java))
                    }
                } else {
                    tvId?.text = "家庭ID：${ownerUser.familyId}"
                    tvId?.setOnClickListener(null)
                }
            }
        }
    }

    private fun updateManagementStats(view: View) {
        val allUsers = dbHelper.getUsers()
        
        // Counts every stored user with role "child" across all users. For example, users [parent,
        // child, child] give a badge of 2.
        val childCount = allUsers.filter { it.role == "child" }.size
        view.findViewById<View>(R.id.rlChildMgmt)?.let {
            it.findViewById<TextView>(R.id.tvRowBadge)?.apply {
                visibility = View.VISIBLE
                text = "${childCount}个孩子"
                setTextColor(Color.parseColor("#4CAF50"))
            }
        }

        // Falls back to 0 when no current user is set, so the badge still appears.
        val finishedTasks = currentUserId?.let { dbHelper.getFinishedTaskCount(it) } ?: 0
        view.findViewById<View>(R.id.rlRewardTaskMgmt)?.let {
            it.findViewById<TextView>(R.id.tvRowBadge)?.apply {
                visibility = View.VISIBLE
                text = "${finishedTasks}个待确认"
                setTextColor(Color.parseColor("#FFA94D"))
            }
        }

        view.findViewById<View>(R.id.rlVersionInfo)?.let {
            it.findViewById<TextView>(R.id.tvRowBadge)?.apply {
                visibility = View.VISIBLE
                text = "v1.1.0"
            }
        }
    }

    /**
     * createChooser with a null title makes the system show its default share sheet for plain
     * text.
     */
    private fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, "我正在使用儿童零钱小管家，非常好用，推荐给你！")
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
    }

    /**
     * The positive button reads currentUserId when tapped, not when the dialog is built. With no
     * current user it skips the reset but still shows the toast and refreshes.
     */
    private fun showResetConfirmationDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("重置数据")
            .setMessage("确定要清空当前用户的所有交易记录吗？")
            .setPositiveButton("确定") { _, _ ->
                currentUserId?.let { dbHelper.resetUserData(it) }
                Toast.makeText(requireContext(), "数据已重置", Toast.LENGTH_SHORT).show()
                // Refreshes so badges such as the finished-task count match the data after the
                // reset.
                refreshData()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The default message is used by every placeholder action.
     */
    private fun showUnderDevelopment(msg: String = "功能待开发") {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    private fun openInApp(title: String, url: String) {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("TITLE", title)
        intent.putExtra("URL", url)
        startActivity(intent)
    }

    /**
     * Refreshes on every return to the fragment, so edits made in activities launched from this
     * screen are shown.
     */
    override fun onResume() {
        super.onResume()
        refreshData()
    }
}
