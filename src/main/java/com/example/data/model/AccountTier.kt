package com.example.data.model

/**
 * DEMO accounts stop after 20 counted calls; PREMIUM accounts have no call limit.
 */
enum class AccountTier {
    DEMO,
    PREMIUM
}
