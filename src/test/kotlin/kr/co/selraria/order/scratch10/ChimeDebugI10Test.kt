package kr.co.selraria.order.scratch10

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kr.co.selraria.order.core.notify.ChimeTone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChimeDebugI10Test {
    @Test fun chime() {
        for (note in ChimeTone.NOTES) {
            val pcm = ChimeTone.samples(note)
            try {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(ChimeTone.SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
                println("built state=" + track.state)
                println("write=" + track.write(pcm, 0, pcm.size))
                track.play(); println("played")
                track.stop(); track.release(); println("released")
            } catch (e: Throwable) { e.printStackTrace(System.out) }
        }
    }
}
