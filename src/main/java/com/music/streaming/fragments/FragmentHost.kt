/*
 * Lets whatever owns fragment navigation hand out its TransactionManager.
 */
package com.music.streaming.fragments

interface FragmentHost {
    fun getTransactionManager(): TransactionManager
}
