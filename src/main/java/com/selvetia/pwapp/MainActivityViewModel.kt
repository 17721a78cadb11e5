/*
 * Holds the login form's state and talks to the server on background threads, handing results back
 * through LiveData. onLoginClicked sends the username, password and activation code as a
 * URL-encoded form POST to /login. A 200 reply posts the user to loginSuccess and a 202 sets
 * showVerifyView; any other status changes nothing. loadJsStaticContent fetches per-language
 * script text into jsStaticContent, which MainActivity runs in the WebView.
 */
package com.selvetia.pwapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

data class User(val username: String, val password: String)

class MainActivityViewModel : ViewModel() {

    val username = MutableLiveData("")
    val password = MutableLiveData("")
    val activationCode = MutableLiveData("")
    val showVerifyView = MutableLiveData(false)
    val loginSuccess = MutableLiveData<User?>()
    val jsStaticContent = MutableLiveData<String>()

    fun onLoginClicked(userAgent: String) {
        twoStepLogin(User(username.value!!, password.value!!), userAgent, activationCode.value!!)
    }

    fun twoStepLogin(user: User, userAgent: String, code: String = "") {
        // For user alice, password "a b" and no code, this gives
        // username=alice&password=a+b&code=.
        val form = mapOf("username" to user.username, "password" to user.password, "code" to code)
            .map { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.joinToString("&")
        thread {
            val connection = URL(Config.baseUrl + "/login").openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.setRequestProperty("User-Agent", userAgent)
            connection.outputStream.use { it.write(form.toByteArray()) }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> loginSuccess.postValue(user)
                HttpURLConnection.HTTP_ACCEPTED -> showVerifyView.postValue(true)
            }
        }
    }

    fun loadJsStaticContent(iso: String, id: Int?) {
        thread {
            jsStaticContent.postValue(URL("${Config.baseUrl}/static/$iso.js?id=$id").readText())
        }
    }
}
