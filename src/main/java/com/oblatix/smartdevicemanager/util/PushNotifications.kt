/*
 * Registers this device's Firebase messaging token with the IoT API and posts it with an enabled
 * flag for the logged-in user. setupNotifications decides whether a notification permission
 * request is needed, and the launcher's answer comes back through handlePermissionResponse. Each
 * entry point ends in sendToken, which fetches the token asynchronously and hands it to postToken.
 * The field lastPostedToken is shared between the success callback, which sets it, the duplicate
 * check, which reads it, and handleLogout, which clears it.
 */
package com.oblatix.smartdevicemanager.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.oblatix.smartdevicemanager.R
import com.oblatix.smartdevicemanager.ayla.AylaAuth
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import retrofit.Callback
import retrofit.RestAdapter
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * The activity is only used here to read the API endpoint string and is not kept.
 */
class PushNotifications(activity: Activity) {
    private var iotEndpoint: String = activity.getString(R.string.link_iot_api)
    /**
     * Holds the token and enabled state from the last successful post, or null before any success
     * and after logout.
     */
    private var lastPostedToken: NotificationsTokenData? = null

    fun setupNotifications(activityContext: AppCompatActivity, requestPermissionLauncher: RequestPermissionsLauncher) {
        // Runtime notification permission exists only from API 33, so older devices post the token
        // as enabled at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                sendToken(true)
            } else {
                // Explain first if the system suggests it, otherwise ask directly
                if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext, Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationPermissionExplanation(activityContext, requestPermissionLauncher)
                } else {
                    requestPermissionLauncher.launchPermissionRequest(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            sendToken(true)
        }
    }

    /**
     * Meant for the permission launcher's result, so a denial still posts the token with enabled
     * false.
     */
    fun handlePermissionResponse(context: Context, isGranted: Boolean) {
        Toast.makeText(context, if (isGranted) R.string.notify_toast_enabled else R.string.notify_toast_disabled, Toast.LENGTH_LONG).show()
        sendToken(isGranted)
    }

    /**
     * Must run while the session still has a user, because sendToken reads the current user
     * synchronously and otherwise returns without posting.
     */
    fun handleLogout() {
        sendToken(false)
        // Cleared right away so the duplicate check in the pending callback finds null and the
        // disabled post is not skipped.
        lastPostedToken = null
    }

    private fun sendToken(enabled: Boolean) {
        // Skips the asynchronous token fetch when nobody is logged in. The user is taken now: on
        // logout the session is cleared before the fetch answers.
        val user = AylaAuth.getCurrent()
        if (user == null) {
            Log.d(TAG, "No user is logged in, not sending token")
            return
        }

        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            val token = task.result

            // Check if we've already posted this token
            if (lastPostedToken != null && token == lastPostedToken!!.tokenId && enabled == lastPostedToken!!.enabled) {
                Log.d(TAG, "We have already sent the token for this user with this enabled state")
                return@OnCompleteListener
            }

            val accessToken = user.accessToken
            postToken(accessToken, token, enabled)
        })
    }

    private fun showNotificationPermissionExplanation(activityContext: AppCompatActivity, requestPermissionsLauncher: RequestPermissionsLauncher) {
        val alert = AlertDialog.Builder(activityContext)
        alert.setTitle(R.string.notify_explanation_title)
        alert.setMessage(R.string.notify_explanation_message)

        alert.setPositiveButton(R.string.ew_ok) { _, _ ->
            requestPermissionsLauncher.launchPermissionRequest(Manifest.permission.POST_NOTIFICATIONS)
        }

        alert.setNegativeButton(R.string.ew_no) { _, _ ->
            // No action on cancel
        }

        alert.show()
    }

    private fun postToken(accessToken: String, tokenId: String, enabled: Boolean) {
        // A new adapter is built for every post, with the endpoint read from resources in the
        // constructor.
        val builder = RestAdapter.Builder().setEndpoint(iotEndpoint)

        // Each request from this adapter carries the access token captured in sendToken as a
        // bearer Authorization header.
        builder.setRequestInterceptor { facade ->
            facade.addHeader("Authorization", "bearer $accessToken")
        }

        val restAdapter = builder.build()
        val os = "android"

        val tokenData = NotificationsTokenData(tokenId, os, enabled)
        val notificationsRequest = NotificationsRequest(tokenData)
        val service = restAdapter.create(PushNotificationService::class.java)

        // The result is logged and a posted token is remembered. Callers get no outcome and a failed
        // post is not retried.
        service.postPushToken(notificationsRequest, object : Callback<String> {
            override fun success(s: String?, response: Response?) {
                Log.d(TAG, response?.status.toString())
                // Recorded only on success, so after a failed post the next call with the same
                // token and state is sent again.
                lastPostedToken = tokenData
            }

            override fun failure(error: RetrofitError?) {
                Log.d(TAG, error.toString())
            }
        })
    }

    companion object {
        private const val TAG = "PushNotifications"
    }
}
