/*
 * Top-level helpers for ads, the privacy-policy prompt and the store, share and browser intents.
 * initAdmobAds creates and loads the single interstitial kept in this file, so showInterstitial
 * does nothing before that call or while the ad is still loading. The store helpers build their
 * URLs from the running package name.
 */
package com.ixbenix.accidentlawyer.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.ixbenix.accidentlawyer.R
import com.ixbenix.newsapplication.helper.Prefs

private var interstitialAd: InterstitialAd? = null

fun initAdmobAds(activity: Activity) {
    MobileAds.initialize(activity)
    interstitialAd = InterstitialAd(activity)
    interstitialAd?.loadAd(AdRequest.Builder().build())
}

fun initAdmobBanner(activity: Activity, adView: AdView) {
    adView.loadAd(AdRequest.Builder().build())
}

// Shows the interstitial only once it has loaded.
fun showInterstitial() {
    if (interstitialAd?.isLoaded == true) interstitialAd?.show()
}

fun dialogPrivacyPolicy(activity: Activity) {
    // Back and outside taps cannot dismiss the dialog; only accepting closes it, and that stores
    // the flag in Prefs.
    AlertDialog.Builder(activity)
        .setTitle(R.string.privacy_policy)
        .setMessage(R.string.privacy_policy_text)
        .setCancelable(false)
        .setPositiveButton(R.string.accept) { _, _ -> Prefs(activity).privacy_policy = true }
        .show()
}

// The app's page in the store.
private fun storePage(context: Context) = "https://play.google.com/store/apps/details?id=" + context.packageName

fun goShareApp(context: Context) {
    shareIntentForUrl(context, storePage(context))
}

fun goRateApp(context: Context) {
    openUrl(context, storePage(context))
}

// The maker's apps: a store search on the package's owner part.
fun goNextApp(context: Context) {
    // For a package named a.b.c the search query is a.b.
    openUrl(context, "https://play.google.com/store/search?q=" + context.packageName.substringBeforeLast('.') + "&c=apps")
}

fun shareIntentForUrl(context: Context, url: String?) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    // The send intent is wrapped in a chooser, and the original travels in the chooser's
    // EXTRA_INTENT.
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
}

private fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
