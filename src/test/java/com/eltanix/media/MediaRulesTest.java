/*
 * Checks two media classes directly: the speech states that VADMain reports over a synthetic 440
 * Hz tone, and how AudioQueueInputStream reads across queued chunks and tells an empty queue from
 * a finished one.
 */
package com.eltanix.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuInterface;
import com.eltanix.common.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MediaRulesTest {

	@Test
	public void vadFindsSilenceThenSpeechThenItsEnd() {
		// 500 ms of low noise, 1 s loud, then low noise, in the recorder's 256 ms reads
		int[] pcm = new int[8 * 3000];
		for (int i = 0; i < pcm.length; i++) {
			// Samples 4000 to 11999 are loud. At 2048 samples a read, reads 0 and 1 are quiet,
			// reads 2 to 5 hold the tone, and reads 6 and 7 are quiet.
			pcm[i] = (int) ((i >= 4000 && i < 12000 ? 8000 : 40) * Math.sin(i * 2 * Math.PI * 440 / 8000));
		}
		int[] animations = new int[1];
		QianyuInterface listener = new QianyuInterface() {
			public void setState(int state) {}
			public void showRecordUI() {}
			public void showSRResult(Response response, boolean saveRawText) {}
			public void showError(String string) {}
			public void showFinishBtn() {}
			public void showAnimation() { animations[0]++; }
			public void showProgress() {}
		};
		VADMain vad = new VADMain();
		List<Integer> states = new ArrayList<>();
		for (int offset = 0; offset < pcm.length; offset += 2048) {
			int state = vad.silenceDetected(Arrays.copyOfRange(pcm, offset, Math.min(offset + 2048, pcm.length)), listener).getState();
			states.add(state);
			if (state == VADResponse.speechEnd) {
				break;
			}
		}
		int silence = VADResponse.silence, speech = VADResponse.speech;
		// The first quiet read after the tone still reports speech; the second gives speechEnd,
		// which ends the loop.
		assertEquals(Arrays.asList(silence, silence, speech, speech, speech, speech, speech, VADResponse.speechEnd), states);
		assertEquals(1, animations[0]);
		assertEquals(5 * 2048, vad.pcmData.size());
	}

	@Test
	public void queueStreamKeepsTheRestOfAChunkAndEndsWhenFinished() {
		Common.audioWindow = 4096;
		AudioQueue queue = new AudioQueue();
		AudioQueueInputStream in = new AudioQueueInputStream(queue);
		queue.addChunk(new byte[] {1, 2, 3});
		queue.addChunk(new byte[] {4, 5, 6});
		byte[] two = new byte[2];
		byte[] four = new byte[4];
		assertEquals(2, in.read(two, 0, 2));
		// One read takes the byte left over from the first chunk and all of the second chunk.
		assertEquals(4, in.read(four, 0, 4));
		assertArrayEquals(new byte[] {3, 4, 5, 6}, four);
		// An empty queue that is not finished reads 0, not -1.
		assertEquals(0, in.read(four, 0, 4));
		queue.addChunk(new byte[] {(byte) 200});
		// read() returns the byte unsigned, so (byte) 200 reads as 200.
		assertEquals(200, in.read());
		queue.setFinish();
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(four, 0, 4));
	}
}
