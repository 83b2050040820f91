/*
 * Base template for fragments. onAttach keeps the host Activity and, when the host is a
 * FragmentHost, its TransactionManager. onCreateView inflates layoutRes. The lifecycle then calls
 * initView with the new view and initData after the activity is created, so subclasses bind views
 * before loading data. The runnable from lazyLoad is removed in onPause, so it does not fire while
 * the fragment is paused.
 */
package com.music.streaming

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.music.streaming.extentions.inflateExt
import com.music.streaming.fragments.FragmentHost
import com.music.streaming.fragments.TransactionManager
import com.music.streaming.utils.Constants

abstract class BaseFragment : Fragment() {

    lateinit var activity: Activity
    /**
     * Only assigned when the host implements FragmentHost; otherwise goBack throws.
     */
    lateinit var transactionManager: TransactionManager
    var allowLoadMore: Boolean = false
    /**
     * Set true once the view is torn down and never set back to false in this class.
     */
    var isDestroyView: Boolean = false

    val handler by lazy { Handler() }
    /**
     * Holds only the most recent runnable passed to lazyLoad, so onPause can remove just that one.
     */
    private var runnable: Runnable? = null

    var page = Constants.PAGE_START

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is Activity) {
            activity = context
        }
        if (context is FragmentHost) {
            transactionManager = context.getTransactionManager()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return container!!.inflateExt(getLayoutRes())
    }

    abstract fun getLayoutRes(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    abstract fun initView(view: View)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated comes after onViewCreated, so initData always sees views already set
        // up by initView.
        initData()
    }

    abstract fun initData()

    override fun onPause() {
        super.onPause()
        runnable?.let { handler.removeCallbacks(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isDestroyView = true
    }

    override fun onDetach() {
        super.onDetach()
    }

    protected fun lazyLoad(runnable: Runnable) {
        this.runnable = runnable
        // Runs on the handler's looper 500 ms after the call unless onPause removes it first.
        handler.postDelayed(runnable, Constants.DEFAULT_TIME_DELAY.toLong())
    }

    protected fun goBack() {
        transactionManager.goBack()
    }
}
