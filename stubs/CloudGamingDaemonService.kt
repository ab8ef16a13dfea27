/*
 * Stand-in for the cloud gaming app's daemon service, a host app that is not part of this
 * project. It answers CloudLoginFragment's Messenger messages from what they carry and keeps
 * each message it got: middle_layer_init gets middle_layer_init_finish, initialize gets
 * initialize_finish with the first protocol version offered, login_taptap gets
 * login_taptap_finish with a code and the request's state.
 */
package com.taptap.sdk.stubs

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.json.JSONObject

class CloudGamingDaemonService : Service() {
    val received = mutableListOf<JSONObject>()

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        val message = JSONObject(msg.data.getString("message")!!)
        received += message
        val data = message.optJSONObject("data")
        val reply = when (message.optString("type", message.optString("func"))) {
            "middle_layer_init" -> JSONObject().put("type", "middle_layer_init_finish")
            "initialize" -> JSONObject().put("type", "initialize_finish").put("id", message.getString("id")).put(
                "data", JSONObject().put("cgpn", JSONObject().put("version", data!!.getJSONObject("cgpn").getJSONArray("versions").getString(0)))
            )
            "login_taptap" -> JSONObject().put("type", "login_taptap_finish").put("id", message.getString("id"))
                .put("data", JSONObject().put("code", "cloud-code").put("state", data!!.getString("state")))
            else -> null
        }
        reply?.let {
            msg.replyTo.send(Message.obtain().apply { this.data = Bundle().apply { putString("message", it.toString()) } })
        }
        true
    })

    override fun onBind(intent: Intent?) = messenger.binder
}
