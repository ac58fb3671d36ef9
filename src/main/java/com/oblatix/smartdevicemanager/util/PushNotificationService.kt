/*
 * Retrofit endpoint that posts a NotificationsRequest as the request body and delivers the reply
 * asynchronously to the callback.
 */
package com.oblatix.smartdevicemanager.util

import retrofit.Callback
import retrofit.http.Body
import retrofit.http.POST

interface PushNotificationService {

    @POST("/tokens/push-notification/")
    fun postPushToken(@Body body: NotificationsRequest, cb: Callback<String>)
}
