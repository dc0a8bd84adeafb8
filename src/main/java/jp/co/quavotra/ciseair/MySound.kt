/*
 * Plays one short system tone per event through a single ToneGenerator on the notification stream
 * at full volume. Connect and Disconnect get 300 ms tones, and Add gets a 150 ms beep. Any
 * failure, including the generator's creation, is only logged.
 */
package jp.co.quavotra.ciseair

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Short tones, one for each event, with no sound files.
 */
class MySound(context: Context) {

    enum class Item {
        Connect,
        Disconnect,
        Add
    }

    // Made on the first tone, inside its try: a device short of audio resources refuses it.
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME) }

    fun playAdd(context: Context, item: Item) {
        try {
            when (item) {
                Item.Connect -> toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 300)
                Item.Disconnect -> toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 300)
                Item.Add -> toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            }
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }
}
