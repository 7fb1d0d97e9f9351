/*
 * Stand-ins for the phone's devices, on Robolectric's shadows (test scope): the microphone
 * (AudioRecord), the AMR-NB encoder that AmrInputStream runs ("audio/3gpp" on MediaCodec), the
 * recorder's .amr file in file mode, and mounted external storage. Not a real codec: each 20 ms
 * PCM frame becomes one 32-byte frame of AMR-NB's 12.2 kbit/s mode whose bytes come from the
 * samples.
 */
package com.eltanix.stubs;

import android.media.MediaFormat;
import android.os.Environment;

import com.eltanix.common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Device {
	private static final String AMR = "audio/3gpp";
	private static final int PCM_FRAME = 320;
	private static final int AMR_FRAME = 32;

	/** Installs the devices for 8 kHz mono 16-bit little-endian PCM. */
	public static void install(byte[] pcm) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaFormat format = MediaFormat.createAudioFormat(AMR, 8000, 1);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AMR).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(format).setIsEncoder(true).build())
				.build());
		ShadowMediaCodec.addEncoder(AMR, new ShadowMediaCodec.CodecConfig(PCM_FRAME, AMR_FRAME, (in, out) -> {
			byte[] frame = new byte[PCM_FRAME];
			while (in.remaining() >= PCM_FRAME) {
				in.get(frame);
				out.put(encode(frame, 0));
			}
		}));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int served;
			private long started;

			// hands out the PCM, then silence, no faster than a microphone records it
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				if (served == 0) {
					started = System.currentTimeMillis();
				}
				for (int i = 0; i < size; i++, served++) {
					buffer[offset + i] = served < pcm.length ? pcm[served] : 0;
				}
				long wait = started + served / 16 - System.currentTimeMillis();
				try {
					Thread.sleep(Math.max(wait, 0));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Writes the PCM as AMR into the file that StreamingAudio opened for the phone's recorder. */
	public static void writeRecording(byte[] pcm) throws IOException {
		File[] files = Environment.getExternalStorageDirectory()
				.listFiles((dir, name) -> name.startsWith(Common.PREFIX) && name.endsWith(Common.EXTENSION));
		try (FileOutputStream out = new FileOutputStream(files[0])) {
			out.write("#!AMR\n".getBytes());
			for (int offset = 0; offset + PCM_FRAME <= pcm.length; offset += PCM_FRAME) {
				out.write(encode(pcm, offset));
			}
		}
	}

	// header byte of mode 7 (12.2 kbit/s), then the mean level of each 5 samples
	private static byte[] encode(byte[] pcm, int offset) {
		byte[] frame = new byte[AMR_FRAME];
		frame[0] = 0x3C;
		for (int i = 1; i < AMR_FRAME; i++) {
			int sum = 0;
			for (int s = (i - 1) * 5; s < i * 5; s++) {
				sum += Math.abs((short) (pcm[offset + 2 * s] & 0xFF | pcm[offset + 2 * s + 1] << 8));
			}
			frame[i] = (byte) Math.min(sum / 5 >> 7, 255);
		}
		return frame;
	}
}
