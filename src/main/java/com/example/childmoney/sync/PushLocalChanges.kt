package com.example.childmoney.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Запускает push всех локальных изменений в Supabase.
 *
 * Пользователи, транзакции, теги, цели, задачи, инвестиции, инвестиционные продукты
 * и сообщения отправляются параллельно, каждый в своей корутине.
 *
 * @param manager  SupabaseManager, через который выполняется отправка.
 * @param familyId Идентификатор текущей семьи.
 */
// Синхронизация локальной базы и данных на сервере
internal fun CoroutineScope.pushLocalChanges(manager: SupabaseManager,familyId: String): Job = launch {
    // These pushes run concurrently in no set order. The returned Job completes only after all of
    // them finish, and an exception in any one cancels the rest.
    launch { manager.pushUsers(familyId) }
    launch { manager.pushTransactions(familyId) }
    launch { manager.pushTags(familyId) }
    launch { manager.pushGoals(familyId) }
    launch { manager.pushTasks(familyId) }
    launch { manager.pushInvestments(familyId) }
    launch { manager.pushInvestmentProducts(familyId) }
    launch { manager.pushMessages() }
}
