package com.example.childmoney

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All transactions of the current child, grouped by day. The list is read again in onResume, so
 * an edit made from here shows when the user comes back.
 */
class HistoryActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var adapter: GroupedTransactionAdapter
    private var currentUserId: String? = null
    private var ownerUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        dbHelper = DatabaseHelper(this)
        val prefs = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getString("current_user_id", null)
        ownerUserId = prefs.getString("owner_user_id", null)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rvHistory)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = GroupedTransactionAdapter(emptyMap(), dbHelper) { transaction, _ ->
            handleEdit(transaction)
        }
        rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    private fun refreshData() {
        val uid = currentUserId ?: return
        // The keys are "yyyy-MM-dd", the form the adapter sorts and formats its headers by.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val grouped = dbHelper.getTransactions(uid).groupBy { dayFormat.format(Date(it.timestamp)) }
        adapter.updateData(grouped)
    }

    /** Opens the record for editing as the home list does, with the same refusals. */
    private fun handleEdit(transaction: Transaction) {
        val owner = ownerUserId?.let { dbHelper.getUser(it) }
        editRefusal(owner?.role, transaction)?.let { refusal ->
            Toast.makeText(this, refusal, Toast.LENGTH_SHORT).show()
            return
        }
        editTransaction(transaction)
    }
}
