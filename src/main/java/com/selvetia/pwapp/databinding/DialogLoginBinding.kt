// Written by hand: Android's Gradle plugin generates this data-binding class from
// dialog_login.xml, and Maven has no data-binding compiler.
package com.selvetia.pwapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.android.material.textfield.TextInputLayout
import com.selvetia.pwapp.MainActivityViewModel
import com.selvetia.pwapp.R

/**
 * Looks up the dialog's views once, as it is built from the inflated root. Once a
 * MainActivityViewModel is assigned, it two-way binds the login text fields to it.
 */
class DialogLoginBinding private constructor(val root: View) {

    val backBtn: View = find(R.id.backBtn)
    val textLanguage: TextView = find(R.id.textLanguage)
    val fb: View = find(R.id.fb)
    val tv: View = find(R.id.tv)
    val insta: View = find(R.id.insta)
    val tel: View = find(R.id.tel)
    val toolbar: Toolbar = find(R.id.toolbar)
    val loginBtn: View = find(R.id.loginBtn)
    val username: TextInputLayout = find(R.id.username)
    val usernameInput: EditText = find(R.id.usernameInput)
    val passwordInput: EditText = find(R.id.passwordInput)
    val loginView: View = find(R.id.loginView)
    val verifyView: View = find(R.id.verifyView)
    val bgImage: ImageView = find(R.id.bgImage)
    val btnResend: Button = find(R.id.btnResend)

    private fun <T : View> find(id: Int): T = root.findViewById(id)

    /**
     * lifecycleOwner must be set before viewModel, because that setter observes with it through
     * !!. userAgent is read only when verify is clicked, and a null one makes the click do
     * nothing.
     */
    var lifecycleOwner: LifecycleOwner? = null
    var userAgent: String? = null

    var viewModel: MainActivityViewModel? = null
        set(value) {
            // Assigning null keeps the previous view model and its bindings, because the return
            // happens before field is written.
            field = value ?: return
            bindText(usernameInput, value.username)
            bindText(passwordInput, value.password)
            bindText(find(R.id.activationCode), value.activationCode)
            find<View>(R.id.verifyBtn).setOnClickListener {
                userAgent?.let { value.onLoginClicked(it) }
            }
        }

    private fun bindText(view: EditText, data: MutableLiveData<String>) {
        // The equality checks on both sides break the loop. Setting the text fires the text
        // watcher, and writing the LiveData notifies this observer, so without the checks each
        // change would echo back.
        data.observe(lifecycleOwner!!) { if (view.text.toString() != it) view.setText(it) }
        view.doAfterTextChanged { if (data.value != it.toString()) data.value = it.toString() }
    }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogLoginBinding(inflater.inflate(R.layout.dialog_login, parent, false).also {
                // The view is inflated unattached and added by hand, so parent must be non-null
                // when attachToParent is true.
                if (attachToParent) parent!!.addView(it)
            })
    }
}
