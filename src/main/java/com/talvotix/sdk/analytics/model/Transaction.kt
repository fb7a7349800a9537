package com.talvotix.sdk.analytics.model

import java.util.UUID

enum class TransactionType(val key: String) {
    INCOME("income"),
    EXPENSE("expense"),
    CORRECTION("correction")
}

/**
 * One bonus transaction; each of its bonuses is reported as a TransactionEvent with this id.
 */
data class Transaction(
    val id: String,
    val type: TransactionType,
    val source: String?
) {
    companion object {
        /**
         * Each factory call makes a new random id; only income carries a source.
         */
        fun income(source: String) = Transaction(UUID.randomUUID().toString(), TransactionType.INCOME, source)
        fun expense() = Transaction(UUID.randomUUID().toString(), TransactionType.EXPENSE, null)
        fun correction() = Transaction(UUID.randomUUID().toString(), TransactionType.CORRECTION, null)
    }
}
