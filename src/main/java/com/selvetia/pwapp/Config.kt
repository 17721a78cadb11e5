/*
 * Keeps the server address and the selectable languages, stores the chosen language in the "pwapp"
 * shared preferences, and wraps a Context in that language. PrefsManager.init must run before any
 * get or put, because prefs is lateinit; MainActivity calls it in attachBaseContext.
 */
package com.selvetia.pwapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

data class LanguagesItem(val id: Int?, val iso: String?, val name: String?, val isDefault: Boolean?)

object Config {
    var baseUrl = "http://localhost:8080"
    /**
     * A getter, so it is rebuilt from baseUrl on each read and follows later changes to baseUrl.
     */
    val bgImageDownloadUrl get() = "$baseUrl/bg.png"
    val languagesItems = mutableListOf(
        LanguagesItem(1, "en", "English", true),
        LanguagesItem(2, "de", "Deutsch", false),
        LanguagesItem(3, "fr", "Français", false),
    )
}

object PrefsManager {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("pwapp", Context.MODE_PRIVATE)
    }

    fun getLanguageCode(): String? = prefs.getString("languageCode", null)

    fun putLanguageCode(code: String?) = prefs.edit().putString("languageCode", code).apply()

    fun putLanguageId(id: Int?) = prefs.edit().putString("languageId", id?.toString()).apply()
}

object LocaleHelper {
    fun setLocale(context: Context, language: String?): Context {
        // With no stored language, both the context and the default locale stay as they were.
        if (language == null) return context
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
