/*
 * Runs fragment navigation for one activity inside the single container view given by
 * idPlaceHolder. Public TransactionManager calls delegate to private do* methods, which first
 * check that the activity is not finishing. They then build a transaction with a fade transition
 * plus the chosen slide animations, add or replace the fragment, and commit while allowing state
 * loss. Back navigation pops the FragmentManager's back stack, either one entry immediately or
 * every entry at once.
 */
package com.music.streaming.fragments

import android.app.Activity
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import com.music.streaming.R

class FragmentTransactionHelper(private var activity: Activity,
                                private var fragmentManager: FragmentManager,
                                @param:IdRes
                                private var idPlaceHolder: Int) : TransactionManager {

    //region type data
    enum class StyleAnimation {
        SLIDE_FROM_RIGHT,

        SLIDE_FROM_LEFT,

        SLIDE_FROM_BOTTOM,

        SLIDE_NONE
    }
    //endregion

    //region flow transaction, animation transaction
    private fun doAddFragment(fragment: Fragment, addToBackStack: Boolean, styleAnimation: StyleAnimation, tag: String = "") {
        // When the activity is finishing, the call does nothing and no transaction is begun.
        if (isReadyTransaction()) {
            val transaction = getTransaction(styleAnimation)
            transaction.addExt(idPlaceHolder, fragment, addToBackStack, tag)
        }
    }

    private fun doReplaceFragment(fragment: Fragment, addToBackStack: Boolean, styleAnimation: StyleAnimation, tag: String) {
        if (isReadyTransaction()) {
            val transaction = getTransaction(styleAnimation)
            transaction.replaceExt(idPlaceHolder, fragment, addToBackStack, tag)
        }
    }

    private fun getTransaction(styleAnimation: StyleAnimation): FragmentTransaction {
        val transaction = fragmentManager.beginTransaction()
        // The fade transition is set first, and updateAnimation then adds custom animations on
        // top, except for SLIDE_NONE.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        updateAnimation(transaction, styleAnimation)
        return transaction
    }

    private fun doGoBack(): Boolean {
        // Returns false when the back stack is empty, so the caller knows nothing was popped.
        // Popping is immediate, so the new state is in place when this returns.
        if (isReadyTransaction() && getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate()
            return true
        }

        return false
    }

    fun popAll(){
        try{
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and any exception thrown
            // is discarded.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (exc: Exception){
        }
    }

    private fun updateAnimation(transaction: FragmentTransaction, styleAnimation: StyleAnimation): FragmentTransaction {
        when (styleAnimation) {
            // The four resources are enter, exit, pop-enter and pop-exit, so popping this entry
            // plays the slide in reverse.
            FragmentTransactionHelper.StyleAnimation.SLIDE_FROM_RIGHT -> return transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
            FragmentTransactionHelper.StyleAnimation.SLIDE_FROM_LEFT -> return transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.stack_pop, R.anim.stack_push, R.anim.slide_out_to_left)
            FragmentTransactionHelper.StyleAnimation.SLIDE_FROM_BOTTOM -> return transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.stack_push, R.anim.stack_pop, R.anim.slide_out_bottom)
            FragmentTransactionHelper.StyleAnimation.SLIDE_NONE -> return transaction
        }
    }

    private fun isReadyTransaction() = activity.isFinishing.not()

    //endregion

    fun getBackStackEntryCount() = fragmentManager.backStackEntryCount

    //region override
    override fun addFragment(fragment: Fragment, isAddToBackStack: Boolean, styleAnimation: StyleAnimation) {
        // No tag is passed here, so added fragments get the empty-string tag and back-stack name.
        doAddFragment(fragment, isAddToBackStack, styleAnimation)
    }

    override fun replaceFragment(fragment: Fragment, isAddToBackStack: Boolean, styleAnimation: StyleAnimation, tag: String) {
        doReplaceFragment(fragment, isAddToBackStack, styleAnimation, tag)
    }

    override fun goBack() = doGoBack()

    /**
     * Returns whatever fragment sits in the placeholder container, or null while it holds none.
     */
    override fun getFragmentActive(): Fragment? {
        return fragmentManager.findFragmentById(idPlaceHolder)
    }

    override fun getFragmentWithTag(tag: String): Fragment? {
        return fragmentManager.findFragmentByTag(tag)
    }
    //endregion

    //region utils
    private fun FragmentTransaction.addExt(@IdRes containerViewId: Int, fragment: Fragment, isAddToBackStack: Boolean, tag: String = ""): Int {

        // The tag doubles as the back-stack entry name. The Int returned is the commit's
        // back-stack identifier, which is negative when the transaction was not added to the back
        // stack.
        return if (isAddToBackStack) {
            this
                    .add(containerViewId, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss()

        } else {
            this
                    .add(containerViewId, fragment, tag)
                    .commitAllowingStateLoss()
        }
    }

    private fun FragmentTransaction.replaceExt(
            @IdRes containerViewId: Int, fragment: Fragment, isAddToBackStack: Boolean, tag: String): Int {
        return if (isAddToBackStack) {
            // Allowing reordering lets the FragmentManager optimize the operations in this
            // transaction as a whole.
            this.setReorderingAllowed(true);

            this
                    .replace(containerViewId, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss()

        } else {
            this.setReorderingAllowed(true);
            this
                    .replace(containerViewId, fragment, tag)
                    .commitAllowingStateLoss()
        }
    }

    fun terminate() {
    }
    //endregion
}
