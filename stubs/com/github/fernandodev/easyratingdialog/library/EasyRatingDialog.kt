/*
 * Replacement for the EasyRatingDialog library, which no registry serves. onStart counts the app's
 * starts; showIfNeeded asks for a rating once enough starts have passed: Rate opens the app's store
 * page, Later starts the count again, Never stops the prompt for good.
 */
package com.github.fernandodev.easyratingdialog.library

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

class EasyRatingDialog(private val context: Context) {
    private val preferences = context.getSharedPreferences("easy_rating_dialog", Context.MODE_PRIVATE)

    fun onStart() {
        preferences.edit().putInt(KEY_STARTS, preferences.getInt(KEY_STARTS, 0) + 1).apply()
    }

    fun showIfNeeded() {
        if (preferences.getBoolean(KEY_NEVER, false) || preferences.getInt(KEY_STARTS, 0) < STARTS_BEFORE_PROMPT) {
            return
        }
        AlertDialog.Builder(context)
            .setTitle("Rate this app")
            .setMessage("If you enjoy this app, would you mind rating it?")
            .setPositiveButton("Rate") { _, _ ->
                preferences.edit().putBoolean(KEY_NEVER, true).apply()
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
            }
            .setNeutralButton("Later") { _, _ -> preferences.edit().putInt(KEY_STARTS, 0).apply() }
            .setNegativeButton("Never") { _, _ -> preferences.edit().putBoolean(KEY_NEVER, true).apply() }
            .show()
    }

    companion object {
        private const val KEY_STARTS = "starts"
        private const val KEY_NEVER = "never"
        private const val STARTS_BEFORE_PROMPT = 5
    }
}
