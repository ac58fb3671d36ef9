/*
 * Serialized request body that wraps the push-token details under the key tokenData.
 */
package com.oblatix.smartdevicemanager.util

import com.google.gson.annotations.SerializedName

data class NotificationsRequest (

        @SerializedName("tokenData")
        val tokenData: NotificationsTokenData
)
