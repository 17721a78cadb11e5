/*
 * Full-screen dialog with a login form, a verification-code panel and a language picker, all bound
 * to a view model shared with the host activity. Button clicks forward username, password and the
 * user agent from the fragment arguments to that view model. The dialog reacts to two LiveData
 * streams: one switches between the login and verify panels, and the other dismisses the dialog
 * when a user arrives. Picking a language stores it in preferences, applies the locale and
 * recreates the activity. A one-minute timer on the resend button limits how often a new code can
 * be requested.
 */
package com.selvetia.pwapp

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import com.selvetia.pwapp.databinding.DialogLoginBinding

class LoginDialog : DialogFragment() {

    private lateinit var languageNames: Array<String?>
    /**
     * Index into Config.languagesItems of the checked choice; -1 means the picker opens with
     * nothing checked.
     */
    private var selectedLanguagePosition = -1
    private var userAgent: String? = null
    private val viewModel: MainActivityViewModel by activityViewModels()
    private lateinit var binding: DialogLoginBinding
    private var countDownTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = DialogLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel

        // Set by newInstance; if it is absent, the login button below does nothing because of the
        // let on userAgent.
        userAgent = arguments?.getString(USER_AGENT_KEY)
        binding.userAgent = userAgent
        binding.backBtn.setOnClickListener {
            dismissAllowingStateLoss()
        }
        val defaultLanguage = initLanguageDialog()
        binding.textLanguage.text = defaultLanguage
        binding.textLanguage.setOnClickListener {
            langClick()
        }

        binding.fb.setOnClickListener { view ->
            val facebookUrl = getString(R.string.facebook_url)
            if (facebookUrl.isNotEmpty()) {
                view.context.openFacebook(facebookUrl)
            }
        }

        binding.tv.setOnClickListener { view ->
            val twitterUrl = getString(R.string.twitter_url)
            if (twitterUrl.isNotEmpty()) {
                view.context.openTwitter(twitterUrl)
            }
        }

        binding.insta.setOnClickListener { view ->
            val instagramUrl = getString(R.string.instagram_url)
            if (instagramUrl.isNotEmpty()) {
                view.context.openInstagram(instagramUrl)
            }
        }

        binding.tel.setOnClickListener { view ->
            val telegramUrl = getString(R.string.telegram_url)
            if (telegramUrl.isNotEmpty()) {
                view.context.openTelegram(telegramUrl)
            }
        }

        // A non-null user means login finished, so the panels reset, the bound credential fields
        // are cleared and the dialog closes; null values are ignored.
        viewModel.loginSuccess.observe(this) { user: User? ->
            if (user != null) {
                showVerifyView(false)
                viewModel.username.value = ""
                viewModel.password.value = ""
                dismiss()
            }
        }
        binding.toolbar.setNavigationOnClickListener {
            showVerifyView(false)
        }

        binding.loginBtn.setOnClickListener {
            hideKeyboard()
            userAgent?.let { userAgent ->
                viewModel.onLoginClicked(userAgent)
            }
        }
        binding.username.setEndIconOnClickListener {
        }
        // The verify panel is shown first; the showVerifyView observer replaces this state once
        // its LiveData has a value.
        binding.loginView.visibility = View.GONE
        binding.verifyView.visibility = View.VISIBLE
        viewModel.showVerifyView.observe(this) {
            showVerifyView(it)
        }
        binding.usernameInput.setHint(R.string.username)
        binding.passwordInput.setHint(R.string.password)

        Glide.with(this)
            .load(Config.bgImageDownloadUrl).into(binding.bgImage)
        // The first press only starts the countdown; onFinish then replaces this listener with one
        // that actually requests a code.
        binding.btnResend.setOnClickListener {
            countDownForVerify()
        }
    }

    private fun showVerifyView(showVerify: Boolean) {
        if (showVerify) {
            binding.loginView.visibility = View.GONE
            binding.verifyView.visibility = View.VISIBLE
        } else {
            viewModel.activationCode.value = ""
            binding.loginView.visibility = View.VISIBLE
            binding.verifyView.visibility = View.GONE
        }
    }

    private fun langClick() {
        requireActivity().showSingleChoiceDialog(
            titleRes = R.string.choose_language,
            currentItemIndex = selectedLanguagePosition,
            options = languageNames,
            object : OnSingleChoiceItemClickListener {
                override fun onItemClick(dialog: DialogInterface?, which: Int) {
                    // which indexes Config.languagesItems directly, which is valid because
                    // initLanguageDialog fills languageNames in the same order.
                    val selectedOption = Config.languagesItems[which]
                    val languageCode = selectedOption.iso
                    val id = selectedOption.id
                    // Content is reloaded only for a non-null ISO code, but the code and id are
                    // stored in preferences either way.
                    languageCode?.let { viewModel.loadJsStaticContent(it, id) }

                    binding.textLanguage.text = selectedOption.name
                    PrefsManager.putLanguageCode(languageCode)
                    PrefsManager.putLanguageId(id)
                    LocaleHelper.setLocale(
                        requireContext(),
                        languageCode
                    )
                    // Recreating the activity applies the new locale to every screen.
                    activity?.recreate()
                    selectedLanguagePosition = which
                }
            }
        )
    }

    private fun initLanguageDialog(): String? {
        var defaultLangItem: LanguagesItem? = null
        val languagesItems = Config.languagesItems
        // languageNames parallels languagesItems index by index, so the picker's positions map
        // back to items.
        languageNames = arrayOfNulls(languagesItems.size)
        for ((index, languagesItem) in languagesItems.withIndex()) {
            languageNames[index] = languagesItem.name
            // If several items are flagged default, the last one wins.
            if (languagesItem.isDefault == true) {
                defaultLangItem = languagesItem
            }
        }

        // Example: a stored code "de" with no matching item gives (null, -1), so the fallback
        // below shows the default item's name.
        val (selectedLangItem, position) = getSelectedLangAndPosition(
            PrefsManager.getLanguageCode()
        )

        var defaultLanguage = selectedLangItem?.name
        selectedLanguagePosition = position

        // No stored language matched: show the default one without a preselected choice
        if (defaultLanguage.isNullOrEmpty() && defaultLangItem != null) {
            defaultLanguage = defaultLangItem.name
            selectedLanguagePosition = -1
        }
        return defaultLanguage
    }

    private fun countDownForVerify() {
        countDownTimer = object :
            CountDownTimer(COUNTDOWN_DURATION, COUNTDOWN_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                binding.btnResend.isEnabled = false
                val resendFormat: String = resources.getString(R.string.text_resend_code)
                // Integer division turns milliseconds into whole seconds, e.g. 59500 becomes 59.
                binding.btnResend.text = String.format(resendFormat, millisUntilFinished / 1000)
            }

            override fun onFinish() {
                binding.btnResend.isEnabled = true
                binding.btnResend.text = getString(R.string.text_pass_resend_code)
                // From now on the resend button requests a new code and restarts the countdown
                binding.btnResend.setOnClickListener {
                    // Requests a new code with the current credentials and user agent, using the
                    // same two-step call as the verify flow.
                    viewModel.twoStepLogin(
                        User(
                            viewModel.username.value!!,
                            viewModel.password.value!!
                        ), userAgent!!
                    )
                    // Restarts the same timer from the full minute, so onTick disables the button
                    // again until it finishes.
                    countDownTimer?.start()
                }

            }
        }.start()
    }

    override fun onDestroyView() {
        // Cancelling before the view goes away stops onTick and onFinish from writing to a
        // destroyed binding.
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    private fun hideKeyboard() {
        // A detached fragment has no activity or window token to hide the keyboard from.
        if (!isAdded) return
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    private fun getSelectedLangAndPosition(
        selectedCode: String?
    ): Pair<LanguagesItem?, Int> {
        val languageItems: MutableList<LanguagesItem> = Config.languagesItems
        // Only the first item whose ISO code equals the stored one is taken; a null stored code
        // matches an item with a null code.
        val selectedLanguageItem = languageItems.firstOrNull {
            selectedCode == it.iso
        }
        // indexOf(null) yields -1 because the list holds only non-null items, so a miss gives
        // position -1.
        val selectedLanguageIndex = languageItems.indexOf(selectedLanguageItem)
        return Pair(selectedLanguageItem, selectedLanguageIndex)
    }

    /**
     * This style is what makes the dialog fill the screen instead of floating.
     */
    override fun getTheme(): Int {
        return R.style.FullScreenDialog
    }

    companion object {
        /**
         * The timer ticks once per second for 60 seconds.
         */
        private const val COUNTDOWN_INTERVAL: Long = 1000
        private const val COUNTDOWN_DURATION: Long = 60000
        const val USER_AGENT_KEY = "userAgent"
        /**
         * Puts the user agent into the arguments bundle, which onViewCreated reads back under
         * USER_AGENT_KEY.
         */
        fun newInstance(userAgent: String): LoginDialog {
            return LoginDialog().apply {
                arguments = Bundle(1).apply {
                    putString(USER_AGENT_KEY, userAgent)
                }
            }
        }
    }
}
