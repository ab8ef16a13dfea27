/*
 * Names the login route; LoginManager lowercases the chosen name for tracking.
 */
package com.taptap.sdk.login.internal

/** Where the login runs: the cloud gaming app, the client app, or the web page. */
enum class LoginEntrance {
    CLOUD, CLIENT, WEB
}
