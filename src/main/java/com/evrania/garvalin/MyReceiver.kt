package com.evrania.garvalin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvalin.manager.AnalManager

/**
 * Receives the game's events and hands them to AnalManager.
 */
class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AnalManager.instance.dispatchIntent(context, intent)
    }
}
