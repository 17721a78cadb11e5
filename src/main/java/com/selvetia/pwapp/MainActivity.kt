/*
 * Hosts the web app in a JavaScript-enabled WebView built in code, loading the launching intent's
 * "url" extra or else Config.baseUrl. Script text that the view model posts to jsStaticContent
 * runs in the loaded page. The login dialog, which gets the WebView's user agent, is shown only
 * when savedInstanceState is null, not when the activity is recreated with saved state.
 */
package com.selvetia.pwapp

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private val viewModel: MainActivityViewModel by viewModels()
    lateinit var webView: WebView

    override fun attachBaseContext(newBase: Context) {
        PrefsManager.init(newBase)
        // Applies the stored language, so a recreated activity keeps the one chosen in the dialog.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, PrefsManager.getLanguageCode()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: Config.baseUrl)
        viewModel.jsStaticContent.observe(this) { webView.evaluateJavascript(it, null) }
        if (savedInstanceState == null) {
            LoginDialog.newInstance(webView.settings.userAgentString)
                .show(supportFragmentManager, "login")
        }
    }
}
