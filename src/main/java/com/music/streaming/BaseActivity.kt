/*
 * Gives every activity the same fragment navigation setup. onCreate builds a
 * FragmentTransactionHelper bound to the subclass's placeHolderId container and terminates it in
 * onDestroy. Through FragmentHost it is handed to attached fragments as their TransactionManager.
 * It also offers a delayed callback and the ORMLite DatabaseHelper.
 */
package com.music.streaming

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.music.streaming.database.DatabaseHelper
import com.music.streaming.fragments.FragmentHost
import com.music.streaming.fragments.FragmentTransactionHelper
import com.music.streaming.fragments.TransactionManager
import com.music.streaming.utils.Constants

abstract class BaseActivity : AppCompatActivity(), FragmentHost {

    /**
     * Only assigned in onCreate, so reading it earlier throws.
     */
    lateinit var transactionHelper: FragmentTransactionHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // placeHolderId is read here, so a subclass's value must be ready by the time
        // super.onCreate runs.
        transactionHelper = FragmentTransactionHelper(this, supportFragmentManager, getPlaceHolderId())
    }

    override fun onDestroy() {
        super.onDestroy()
        transactionHelper.terminate()
    }

    override fun getTransactionManager(): TransactionManager {
        return transactionHelper
    }

    protected abstract fun getPlaceHolderId(): Int

    protected fun lazyLoad(func: () -> Unit) {
        // Runs func 500 ms later on the looper of the calling thread.
        Handler().postDelayed({ func() }, Constants.DEFAULT_TIME_DELAY.toLong())
    }

    val databaseHelper: DatabaseHelper
        get() = OpenHelperManager.getHelper(this, DatabaseHelper::class.java)
}
