/*
 * Lets the stored current user view and change a recurring allowance amount and how often it is
 * paid. onCreate reads the user id from shared preferences, binds the amount field and a spinner
 * filled from frequency_options, and fills both from the stored user. Save writes them back
 * through updateUserSetting and closes the screen. The frequency is kept as the spinner position,
 * so stored values depend on the order of frequency_options.
 */
package com.example.childmoney

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class RegularAllowanceActivity : AppCompatActivity() {
    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null
    private lateinit var etRegularAmount: EditText
    private lateinit var spFrequency: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regular_allowance)

        dbHelper = DatabaseHelper(this)
        // With no stored id, the fields keep their defaults and Save returns without writing.
        currentUserId = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE).getString("current_user_id", null)

        // initViews has to run before loadCurrentSettings, because the load writes into the
        // lateinit views.
        initViews()
        loadCurrentSettings()

        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveSettings() }
    }

    private fun initViews() {
        etRegularAmount = findViewById(R.id.etRegularAmount)
        spFrequency = findViewById(R.id.spFrequency)
        ArrayAdapter.createFromResource(this, R.array.frequency_options, android.R.layout.simple_spinner_item).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spFrequency.adapter = it
        }
    }

    private fun loadCurrentSettings() {
        currentUserId?.let { uid ->
            dbHelper.getUser(uid)?.let {
                // 保留两位小数，去掉不必要的 .00
                val formatAmount = String.format(Locale.CHINA, "%.2f", it.regularAmount).replace(".00", "")
                etRegularAmount.setText(formatAmount)

                spFrequency.setSelection(it.regularFrequency)
            }
        }
    }

    private fun saveSettings() {
        val uid = currentUserId ?: return

        // 将金额字符串安全转换为 Double
        val amountStr = etRegularAmount.text.toString()
        if (amountStr.isEmpty()) {
            Toast.makeText(this, "请输入发放金额", Toast.LENGTH_SHORT).show()
            return
        }
        // Text that does not parse as a number, such as "." or "1.2.3", is saved as 0.0 instead of
        // being rejected.
        val amount = amountStr.toDoubleOrNull() ?: 0.0
        val freqIdx = spFrequency.selectedItemPosition

        dbHelper.updateUserSetting(uid, amount, freqIdx)
        Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show()
        // The screen closes only after the update call has returned.
        finish()
    }
}
