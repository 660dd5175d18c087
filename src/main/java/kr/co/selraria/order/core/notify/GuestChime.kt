/*
 * Plays the alert melody without blocking the caller: play() starts a daemon thread that first
 * unmutes the alarm stream, then plays each ChimeTone note through its own static AudioTrack,
 * sleeping for the note and then its gap. init must run first; until then play does nothing. An
 * exception during playback is caught by the outer runCatching and ends the rest of the melody
 * silently.
 */
package kr.co.selraria.order.core.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/** 알림 멜로디 재생 — [init] 후 [play] 로 울린다. 선율·음색은 [ChimeTone]. */
object GuestChime {
    private var appContext: Context? = null

    fun init(context: Context) {
        // Storing the application context keeps this singleton from holding on to a shorter-lived
        // context.
        appContext = context.applicationContext
    }

    /** 멜로디 1회 재생. 미초기화면 침묵. 메인 스레드를 잡지 않는다(데몬 스레드). */
    fun play() {
        val ctx = appContext ?: return
        Thread {
            runCatching {
                raiseIfMuted(ctx)
                for (note in ChimeTone.NOTES) {
                    playTone(ChimeTone.samples(note), note.durationMs.toLong())
                    if (note.gapMs > 0) Thread.sleep(note.gapMs)
                }
            }
        }.apply { isDaemon = true; name = "selraria-guest-chime" }.start()
    }

    /** 알람 스트림 볼륨이 0 이면 최대로 올린다 — 0 이 아니면 손대지 않는다. */
    private fun raiseIfMuted(ctx: Context) {
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        runCatching {
            if (audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                // Flag 0 changes the volume without showing any volume UI.
                audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            }
        }
    }

    /** 한 음을 STATIC `AudioTrack`(USAGE_ALARM)으로 내고 해제한다. 정지·해제 실패는 [runCatching] 에 삼켜진다. */
    private fun playTone(pcm: ShortArray, durationMs: Long) {
        // The static buffer holds the whole note, e.g. the 200 ms E5 is 8820 samples, or 17640
        // bytes.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(ChimeTone.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(pcm.size * 2) // PCM_16BIT = 2 bytes/sample
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        try {
            track.write(pcm, 0, pcm.size)
            track.play()
            // play() returns at once, so this sleep lets the note sound before finally stops and
            // releases it.
            Thread.sleep(durationMs)
        } finally {
            runCatching { track.stop() }
            runCatching { track.release() }
        }
    }
}
