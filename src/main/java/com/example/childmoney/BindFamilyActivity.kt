/*
 * Links the signed-in WeChat account to an existing family member record using a 6-digit invite
 * code. The button handler checks the code's length, then on a background coroutine fetches
 * candidate users from Supabase and picks one whose stored code matches exactly and has not
 * expired. The match is saved with the current openid and a cleared code to Supabase, to the local
 * Room table and to shared preferences. The family's data is then pulled, and the app returns to
 * MainActivity.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.db.UserEntity
import com.example.childmoney.sync.SupabaseManager
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BindFamilyActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any click can happen, then used from the IO coroutine for the local
     * insert.
     */
    private lateinit var db: AppDatabase
    private lateinit var etInviteCode: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_family)

        db = AppDatabase.getDatabase(this)
        etInviteCode = findViewById(R.id.etInviteCode)
        val btnBind = findViewById<Button>(R.id.btnBind)
        val tvBack = findViewById<TextView>(R.id.tvBack)

        btnBind.setOnClickListener {
            handleBind()
        }

        tvBack.setOnClickListener {
            finish()
        }
    }

    private fun handleBind() {
        val code = etInviteCode.text.toString().trim()
        // Only the length is checked after trimming, so "12345" is rejected here but "abc123" goes
        // on to the server query.
        if (code.length != 6) {
            Toast.makeText(this, "请输入6位邀请码", Toast.LENGTH_SHORT).show()
            return
        }

        val prefs = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        val currentOpenId = prefs.getString("wechat_openid", "") ?: ""

        // Runs on IO because the Supabase calls and the Room insert block. Each Toast or activity
        // change switches back to Main, and lifecycleScope cancels the work if the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val supabase = SupabaseManager.getInstance(this@BindFamilyActivity).supabase
                
                // The server returns only the records whose invitation_code holds this code; the
                // expiration is checked here
                val matchingUsers = supabase.from("users").select {
                    filter {
                        // Matches the code as text inside the stored JSON, such as
                        // {"code":"123456","expire":...}. This is only a coarse prefilter. The
                        // exact code and the expiry are checked in the find below.
                        like("invitation_code", "%\"code\":\"$code\"%")
                    }
                }.decodeList<UserEntity>()
                val invitedUser = matchingUsers.find { user ->
                    try {
                        val inviteStr = user.invitation_code
                        if (inviteStr == null) false else {
                            val obj = JSONObject(inviteStr)
                            // expire is compared with the current epoch milliseconds. A record
                            // whose JSON cannot be parsed or lacks either key throws and counts as
                            // no match.
                            obj.getString("code") == code && obj.getLong("expire") > System.currentTimeMillis()
                        }
                    } catch (e: Exception) { false }
                }

                if (invitedUser == null) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@BindFamilyActivity, "邀请码无效或已过期", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                // Update Supabase
                val updates = invitedUser.copy(
                    openid = currentOpenId,
                    invitation_code = null,
                    updated_at = System.currentTimeMillis()
                )
                // Clearing invitation_code makes the code single-use, because the LIKE query above
                // will no longer find this record.
                supabase.from("users").upsert(listOf(updates))

                // Update Local
                db.userDao().insert(updates)
                
                // Update Prefs
                prefs.edit()
                    .putString("owner_user_id", updates.id)
                    .putString("current_user_id", updates.id)
                    .putString("user_role", updates.role)
                    .apply()

                // Pull the family's data from Supabase
                invitedUser.family_id?.let { fid -> SupabaseManager.getInstance(this@BindFamilyActivity).fetchFullData(fid) }

                withContext(Dispatchers.Main) {
                    Toast.makeText(this@BindFamilyActivity, "关联成功！", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@BindFamilyActivity, MainActivity::class.java).apply {
                        // CLEAR_TOP removes activities above an existing MainActivity, so pressing
                        // back does not return to this screen.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    })
                    finish()
                }

            } catch (e: Exception) {
                // An exception from the query, upsert, local insert or data fetch ends up here and
                // is shown only as a generic network error.
                Log.e("BindFamily", "Error during bind", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@BindFamilyActivity, "网络错误，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
