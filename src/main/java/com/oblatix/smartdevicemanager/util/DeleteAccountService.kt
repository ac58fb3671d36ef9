/*
 * Retrofit endpoint that deletes the account and reports the result asynchronously through the
 * callback.
 */
package com.oblatix.smartdevicemanager.util

import retrofit.Callback
import retrofit.http.DELETE

interface DeleteAccountService {

    @DELETE("/api/account/")
    fun deleteAccount(cb: Callback<String>)
}
