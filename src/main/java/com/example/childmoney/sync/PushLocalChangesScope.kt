/*
 * Runs the local-change push inside coroutineScope, so it returns only after its child coroutines
 * finish.
 */
package com.example.childmoney.sync

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

suspend fun SupabaseManager.pushLocalChangesScope(familyId: String): Job = coroutineScope { pushLocalChangesBody(familyId) }
