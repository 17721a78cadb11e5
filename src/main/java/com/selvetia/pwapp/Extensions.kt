/*
 * Adds two kinds of helper. One is a single-choice dialog that closes itself before it reports the
 * picked index. The others open a URL in a named social app, and fall back to any app that handles
 * the URL when that one is not installed.
 */
package com.selvetia.pwapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

interface OnSingleChoiceItemClickListener {
    fun onItemClick(dialog: DialogInterface?, which: Int)
}

fun Activity.showSingleChoiceDialog(
    titleRes: Int,
    currentItemIndex: Int,
    options: Array<String?>,
    listener: OnSingleChoiceItemClickListener,
) {
    AlertDialog.Builder(this)
        .setTitle(titleRes)
        .setSingleChoiceItems(options, currentItemIndex) { dialog, which ->
            dialog.dismiss()
            listener.onItemClick(dialog, which)
        }
        .show()
}

fun Context.openFacebook(url: String) = openUrl(url, "com.facebook.katana")

fun Context.openTwitter(url: String) = openUrl(url, "com.twitter.android")

fun Context.openInstagram(url: String) = openUrl(url, "com.instagram.android")

fun Context.openTelegram(url: String) = openUrl(url, "org.telegram.messenger")

private fun Context.openUrl(url: String, appPackage: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    try {
        // Works on a copy, so the intent used in the fallback carries no package and can go to any
        // activity that views the URL.
        startActivity(Intent(intent).setPackage(appPackage))
    } catch (e: ActivityNotFoundException) {
        startActivity(intent)
    }
}
