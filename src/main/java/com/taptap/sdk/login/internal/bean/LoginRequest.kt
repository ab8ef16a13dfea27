/*
 * Carries one login's parameters through a Parcel from LoginManager to the login activity and its
 * fragments. The PKCE verifier travels with it, so the token exchange can use it once the route
 * answers.
 */
package com.taptap.sdk.login.internal.bean

import android.os.Parcel
import android.os.Parcelable

class LoginRequest(
    val scopes: Array<String>,
    val state: String,
    val versionCode: String,
    val info: String,
    /** JSON object text with what the login's tracking carries. */
    var trackInfo: String,
    val responseType: String,
    val codeVerifier: String,
    val codeChallengeMethod: String,
) : Parcelable {

    /**
     * The strings are written in constructor order after the scopes array, and createFromParcel
     * reads them back in exactly that order; changing one side without the other shifts every
     * field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringArray(scopes)
        listOf(state, versionCode, info, trackInfo, responseType, codeVerifier, codeChallengeMethod)
            .forEach(dest::writeString)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LoginRequest> {
        /**
         * The !! rely on every string having been written non-null, which holds because all of the
         * fields are non-null.
         */
        override fun createFromParcel(source: Parcel) = LoginRequest(
            source.createStringArray()!!, source.readString()!!, source.readString()!!, source.readString()!!,
            source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<LoginRequest>(size)
    }
}
