package com.example.childmoney

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.childmoney.wxapi.saveOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * First sign-in without a role. WXEntryActivity has already saved the tokens and openid to prefs
 * and passes the profile as extras. A parent becomes the owner and adds the first child; a child
 * binds to a family with an invite code.
 */
class RoleSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_role_selection)

        findViewById<View>(R.id.btnSelectParent).setOnClickListener {
            selectParent()
        }

        findViewById<View>(R.id.btnSelectChild).setOnClickListener {
            // BindFamilyActivity reads the openid from prefs; this screen stays so its back
            // returns here.
            startActivity(Intent(this, BindFamilyActivity::class.java))
        }
    }

    private fun selectParent() {
        val role = DatabaseHelper.ROLE_PARENT
        val uuid = intent.getStringExtra("uuid") ?: ""
        val username = intent.getStringExtra("nickname") ?: "微信用户"
        val avatarUrl = intent.getStringExtra("avatar") ?: ""
        // As in WXEntryActivity, the openid serves as both openid and family id.
        val familyId = intent.getStringExtra("openid") ?: ""

        lifecycleScope.launch(Dispatchers.IO) {
            saveOwner(uuid, username, avatarUrl, familyId, role)

            withContext(Dispatchers.Main) {
                // The first-run path of UserManagementActivity opens the add dialog for the first
                // child and then goes on to the main screen.
                val intent = Intent(this@RoleSelectionActivity, UserManagementActivity::class.java).apply {
                    putExtra("fromSetup", true)
                    putExtra("showAddDialog", true)
                }
                startActivity(intent)
                finish()
            }
        }
    }
}
