/*
 * Push-token details; the annotations set the serialized keys to tokenId, OS and enabled, whatever
 * the Kotlin property names.
 */
package com.oblatix.smartdevicemanager.util

import com.google.gson.annotations.SerializedName

data class NotificationsTokenData (

        @SerializedName("tokenId")
        val tokenId: String,

        @SerializedName("OS")
        val OS: String,

        @SerializedName("enabled")
        val enabled: Boolean
)
