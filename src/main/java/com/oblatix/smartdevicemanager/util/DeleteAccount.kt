/*
 * Walks the signed-in user through deleting their account. A confirmation dialog enables OK only
 * once the typed text exactly equals a string resource; a DELETE request then goes to the account
 * endpoint, followed by a success or failure dialog. beginDeleteProcess chains these steps through
 * callbacks, and on success it also calls AylaUser.logout and the listener's onLogout. The request
 * carries auth headers read from AylaAuth.getCurrent when it is made, against a base URL read from
 * resources when the object is built.
 */
package com.oblatix.smartdevicemanager.util

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import com.oblatix.smartdevicemanager.R
import com.oblatix.smartdevicemanager.ayla.AylaAuth
import com.oblatix.smartdevicemanager.ayla.AylaUser
import retrofit.Callback
import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.RetrofitError
import retrofit.client.Response

class DeleteAccount(activity: Activity) {

    companion object {
        private const val TAG = "DeleteAccount"
    }

/**
 * Base URL for the REST adapter, set once in init from a string resource.
 */
private lateinit var webEndpoint: String

    init {
        this.webEndpoint = activity.getString(R.string.link_wifi)
    }

    fun beginDeleteProcess(activity: Activity, logoutListener: LogoutListener) {
        confirmDelete(activity, {
            deleteAccount( {
                showDialog(activity, R.string.da_success_title, R.string.da_success_message)
                AylaUser.logout()
                logoutListener.onLogout()
            }, {
                showDialog(activity, R.string.da_failure_title, R.string.da_failure_message)
            })
        })
    }

    private fun confirmDelete(activity: Activity, confirmedDeletion: (() -> Unit)? = null) {
        val input = EditText(activity)
        input.hint = activity.getString(R.string.da_type_remove)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        container.setPadding(convertDpToPx(30, activity), 0, convertDpToPx(30, activity), 0)
        container.addView(input)

        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.mm_delete_account))
                .setMessage(activity.getString(R.string.da_type_remove))
                .setView(container)
                .create()
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This runs again on every edit, so removing a character after a match turns OK
                // off again. The comparison is exact and case-sensitive.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = s.toString() == activity.getString(R.string.da_remove)
            }
        })

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ew_ok)) { _, _ ->
            confirmedDeletion?.invoke()
            alertDialog.dismiss()
        }

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.da_cancel)) { _, _ ->
            alertDialog.cancel()
        }

        alertDialog.show()
        // This must follow show(), because AlertDialog creates its buttons only when shown.
        // Starting disabled keeps OK off until the text matches.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }

    private fun convertDpToPx(dp: Int, activity: Activity): Int {
        val scale = activity.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel: 30 dp at density 2.75 gives 30 * 2.75 + 0.5 =
        // 83.0, so 83 px.
        return (dp * scale + 0.5f).toInt()
    }

    fun showDialog(activity: Activity, title: Int, message: Int) {
        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(activity.getString(title))
                .setMessage(activity.getString(message))
                .create()

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ew_ok)) { _, _ ->
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    private fun getRestAdapter(): RestAdapter {

        val username = AylaAuth.getCurrent().email
        val role = AylaAuth.getCurrent().role

        // Email, role and token are captured when the adapter is built, so they reflect the
        // session at the moment deleteAccount runs.
        val token = AylaAuth.getCurrent().accessToken

        val builder = RestAdapter.Builder().
                setEndpoint(webEndpoint)

        builder.setRequestInterceptor(RequestInterceptor{ request ->
            request.addHeader("Authorization", "auth_token $token")
            request.addHeader("X-EW-EMAIL", username)
            request.addHeader("X-EW-ROLE", role)
        })

        return builder.build()
    }

    private fun deleteAccount(onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null) {
        val restAdapter = getRestAdapter()

        // Retrofit 1 on Android delivers these callbacks on the main thread by default, which lets
        // the lambdas passed in show dialogs directly.
        val cb = object : Callback<String> {
            override fun success(s: String?, response: Response?) {
                // The caller's action runs before logging and ignores the response body; any
                // non-error response counts as success.
                onSuccess?.invoke()
                Log.d(TAG, response?.status.toString())
            }

            override fun failure(error: RetrofitError?) {
                onFailure?.invoke()
                Log.d(TAG, error.toString())
            }
        }

        val svc = restAdapter?.create(DeleteAccountService::class.java)
        svc?.deleteAccount(cb)
    }

}
