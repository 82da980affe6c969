/*
 * Registers the app's two notification channels each time the process starts, so that
 * notifications posted with either channel id have a channel to use. The recording channel uses
 * low importance and shows no launcher badge, while the result channel uses default importance.
 */
package com.ralvirix.godrecoder

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class GodRecoderApp : Application() {
    override fun onCreate() {
        super.onCreate()

        val manager = getSystemService(NotificationManager::class.java)

        val recordingChannel = NotificationChannel(
            CHANNEL_RECORDING,
            getString(R.string.notif_channel_recording),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
        }

        val resultChannel = NotificationChannel(
            CHANNEL_RESULT,
            getString(R.string.notif_channel_result),
            NotificationManager.IMPORTANCE_DEFAULT,
        )

        manager.createNotificationChannel(recordingChannel)
        manager.createNotificationChannel(resultChannel)
    }

    companion object {
        const val CHANNEL_RECORDING = "recording"
        const val CHANNEL_RESULT = "result"
    }
}
