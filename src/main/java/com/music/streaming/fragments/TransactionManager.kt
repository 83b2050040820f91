/*
 * Navigation contract implemented by FragmentTransactionHelper. By default a fragment is pushed
 * onto the back stack and slides in from the right, and replaceFragment also takes an optional tag
 * that is empty by default.
 */
package com.music.streaming.fragments

import android.support.v4.app.Fragment

interface TransactionManager {

    fun addFragment(fragment: Fragment,
                    isAddToBackStack: Boolean = true,
                    styleAnimation: FragmentTransactionHelper.StyleAnimation = FragmentTransactionHelper.StyleAnimation.SLIDE_FROM_RIGHT)

    fun replaceFragment(fragment: Fragment,
                        isAddToBackStack: Boolean = true,
                        styleAnimation: FragmentTransactionHelper.StyleAnimation = FragmentTransactionHelper.StyleAnimation.SLIDE_FROM_RIGHT,
                        tag: String = "")

    fun getFragmentActive(): Fragment?

    fun getFragmentWithTag(tag: String): Fragment?

    fun goBack(): Boolean
}
