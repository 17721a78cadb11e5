/*
 * Robolectric tests that drive MainActivity and its login dialog against the server in
 * stubs/PwappServer.java. That server runs as a separate java process on a free port for the whole
 * class. Its output lines are queued in serverLines: startup waits for the first one, and tests
 * read the printed activation codes from the rest. Each test points Config.baseUrl at that port
 * and builds a fresh activity. The view model answers from background threads by posting to the
 * paused main looper, so helpers run that looper before checking views inside the "login" dialog
 * fragment.
 */
package com.selvetia.pwapp

import android.app.*
import android.app.Notification.EXTRA_TEXT
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private val serverLines = LinkedBlockingQueue<String>()
        /**
         * Binding port 0 lets the system pick a free port; the socket is closed at once so the
         * server process can bind it.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            val java = System.getProperty("java.home") + "/bin/java"
            // Runs the .java source file directly with the test JVM's own java binary, with the
            // account that logIn types.
            server = ProcessBuilder(java, "stubs/PwappServer.java", "$port", "alice:secret").start()
            thread { server.inputStream.bufferedReader().forEachLine { serverLines.add(it) } }
            // Blocks until the server prints its first line, which happens after server.start, so
            // no test reaches a port that is not listening yet. The !! fails setup if nothing
            // arrives within 60 s.
            serverLines.poll(60, SECONDS)!!
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.destroy()
    }

    /**
     * Holds the controller's get, so each call reads the controller's activity afresh.
     */
    private lateinit var activity: () -> MainActivity
    /**
     * Becomes null once the login dialog fragment is gone, which tests use to detect a finished
     * login or a closed dialog.
     */
    private val dialog get() = activity().supportFragmentManager.findFragmentByTag("login")
    private fun <T : View> view(id: Int): T = dialog!!.requireView().findViewById(id)
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = view<View>(id).performClick()
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Polls up to 500 times, about 10 s in all, before failing. Each pass sleeps 20 ms of real
     * time for background threads, then advances the main looper by 20 ms to deliver what they
     * posted.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        fail()
    }

    private fun logIn(password: String) {
        type(R.id.usernameInput, "alice")
        type(R.id.passwordInput, password)
        click(R.id.loginBtn)
    }

    @Before
    fun start() {
        Config.baseUrl = "http://localhost:$port"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()::get
    }

    @Test
    fun startsOnLoginView() {
        assertTrue(visible(R.id.loginView) && !visible(R.id.verifyView))
        assertEquals(Config.baseUrl, shadowOf(activity().webView).lastLoadedUrl)
        waitFor { view<ImageView>(R.id.bgImage).drawable != null }
    }

    @Test
    fun wrongPasswordStaysThenSentCodeLogsIn() {
        logIn("wrong")
        // A 401 reply changes no LiveData, so there is nothing to wait for; the sleep gives the
        // request time to finish before checking that the login view remains.
        Thread.sleep(1000)
        idle()
        assertTrue(visible(R.id.loginView))
        logIn("secret")
        waitFor { visible(R.id.verifyView) }
        // The wrong password printed nothing, so the next line is the server's "SMS to alice: "
        // line, and its last six characters are the zero-padded code.
        type(R.id.activationCode, serverLines.poll(10, SECONDS)!!.takeLast(6))
        click(R.id.verifyBtn)
        waitFor { dialog == null }
        val viewModel = ViewModelProvider(activity())[MainActivityViewModel::class.java]
        assertEquals("", viewModel.username.value + viewModel.password.value)
    }

    @Test
    fun resendCountsDownThenSendsNewCodeAndBackArrowReturns() {
        logIn("secret")
        waitFor { visible(R.id.verifyView) }
        // Drops the first code's line, so the poll after the resend sees only the new code.
        serverLines.poll(10, SECONDS)
        val resend = view<Button>(R.id.btnResend)
        resend.performClick()
        idle()
        assertEquals(false to "Resend code in 60 s", resend.isEnabled to resend.text)
        // Moves the looper clock past the 60-second countdown without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(true to "Resend code", resend.isEnabled to resend.text)
        resend.performClick()
        assertNotNull(serverLines.poll(10, SECONDS))
        idle()
        assertFalse(resend.isEnabled)
        type(R.id.activationCode, "1")
        // The toolbar's only touchable view is clicked as its navigation arrow.
        view<View>(R.id.toolbar).touchables.single().performClick()
        assertTrue(visible(R.id.loginView))
        assertEquals("", view<EditText>(R.id.activationCode).text.toString())
        click(R.id.backBtn)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun pickedLanguageIsStoredLoadedAndKept() {
        assertEquals("English", view<TextView>(R.id.textLanguage).text)
        click(R.id.textLanguage)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // German is index 1 of Config.languagesItems. The server echoes the iso quoted in the
        // script, so this waits until the fetched script has run in the page.
        waitFor { shadowOf(activity().webView).lastEvaluatedJavascript?.contains("'de'") == true }
        val prefs = getApplication().getSharedPreferences("pwapp", 0)
        // "de 2" is the iso and id of the second LanguagesItem; the id is stored as text.
        assertEquals("de 2", prefs.getString("languageCode", null) + " " + prefs.getString("languageId", null))
        assertEquals("de", activity().resources.configuration.locales[0].language)
        assertEquals("Deutsch", view<TextView>(R.id.textLanguage).text)
    }

    @Test
    fun socialButtonOpensItsUrlAndBackButtonCloses() {
        click(R.id.tel)
        val intent = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to activity().getString(R.string.telegram_url), intent.action to intent.dataString)
        click(R.id.backBtn)
        idle()
        assertNull(dialog)
    }

    private fun receive(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(PwaapFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(bundleOf(*data)))
        idle()
        return shadowOf(getApplication().getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    @Test
    fun pushMessageNotifiesAndItsTapOpensItsUrlOrTheStartPage() {
        // A message without data gives a notification whose tap intent has no url, so MainActivity
        // falls back to Config.baseUrl.
        assertNull(shadowOf(receive().contentIntent).savedIntent.getStringExtra("url"))
        val notification = receive("gcm.n.e" to "1", "gcm.n.title" to "News", "gcm.n.body" to "Read", "url" to "http://localhost/news", "notificationId" to "7", "clientId" to "9")
        assertEquals("notification News Read", "${notification.channelId} ${shadowOf(notification).contentTitle} ${notification.extras.getString(EXTRA_TEXT)}")
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationBody("7", "9"), DataTransferObject.notificationBody.value)
        // Launching MainActivity with the notification's saved intent checks that the url extra
        // reaches the WebView.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("http://localhost/news", shadowOf(activity.webView).lastLoadedUrl)
    }
}
