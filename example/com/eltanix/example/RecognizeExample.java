/*
 * Recognizes one WAV file from the command line, end to end. It checks that the audio is 8 kHz
 * mono 16-bit little-endian PCM, starts RecognitionServer on a free loopback port, gives the
 * samples to Device as microphone and encoder, and starts QianyuSystem in a Robolectric Activity.
 * Once the keyword list of the first context id has arrived, it runs one StreamingAudio session in
 * the mode set by -Dmode. It prints every callback until a result or an error counts down the
 * latch, or 60 seconds pass.
 */
package com.eltanix.example;

import android.app.Activity;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuInterface;
import com.eltanix.common.Response;
import com.eltanix.common.SRResultList;
import com.eltanix.common.SharedConstants;
import com.eltanix.platform.QianyuSystem;
import com.eltanix.platform.StreamingAudio;
import com.eltanix.stubs.Device;
import com.eltanix.stubs.RecognitionServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Recognizes a WAV file (8 kHz mono 16-bit) as an app would, with Robolectric as the phone, the
 * device stand-ins as its microphone and encoder, and the server stand-in:
 *   mvn -B test -Dtest=RecognizeExample -Dwav=FILE [-Dmode=streaming|silence|file]
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeExample {

	@Test
	public void recognize() throws Exception {
		// Any mode other than streaming or silence leaves both flags below false, which is file
		// mode.
		String mode = System.getProperty("mode", "streaming");
		// -Dwav is required: with no such property, new File(null) throws NullPointerException.
		AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
		AudioFormat format = wav.getFormat();
		// Big-endian data is refused too, since Device builds each sample low byte first.
		if (format.getSampleRate() != 8000 || format.getChannels() != 1 || format.getSampleSizeInBits() != 16
				|| format.isBigEndian()) {
			throw new IllegalArgumentException("the WAV must be 8 kHz mono 16-bit, not " + format);
		}
		byte[] pcm = wav.readAllBytes();

		RecognitionServer server = new RecognitionServer(new File("stubs/contexts.xml"));
		int port = server.start(0);
		Device.install(pcm);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new QianyuSystem(2, "127.0.0.1:" + port, activity, 10000, 80, 875).initSystem();
		String context = SharedConstants.VALUE_PARAM_ELTANIX_CONTEXT_ID[0];
		// Polls every 50 ms, with no limit, until the keyword list for this context has come from
		// the server.
		while (QianyuSystem.getKeywordList(context) == null) {
			Thread.sleep(50);
		}
		int keyId = Integer.parseInt(QianyuSystem.getKeywordList(context));
		System.out.println("context " + context + ": keyword id " + keyId + ", mode " + mode);

		// These static flags choose the session's mode, so they are set before StreamingAudio
		// starts recording.
		Common.streaming = mode.equals("streaming");
		Common.silence = mode.equals("silence");
		CountDownLatch done = new CountDownLatch(1);
		StreamingAudio audio = new StreamingAudio(new QianyuInterface() {
			public void setState(int state) {
				System.out.println("setState " + state);
			}

			public void showRecordUI() {
				System.out.println("showRecordUI");
			}

			public void showSRResult(Response response, boolean saveRawText) {
				SRResultList results = (SRResultList) response.getResult();
				String[] strings = results.getStringArray();
				int[] weights = results.getWeights();
				System.out.println("showSRResult " + saveRawText);
				for (int i = 0; i < strings.length; i++) {
					System.out.println("result: " + strings[i] + " (weight " + weights[i] + ")");
				}
				done.countDown();
			}

			public void showError(String string) {
				System.out.println("error: " + string);
				done.countDown();
			}

			public void showFinishBtn() {
				System.out.println("showFinishBtn");
			}

			public void showAnimation() {
				System.out.println("showAnimation");
			}

			public void showProgress() {
				System.out.println("showProgress");
			}
		}, keyId, 2);
		audio.startRecording();
		if (!Common.streaming && !Common.silence) {
			// file mode: the phone's recorder has recorded the input once it has played
			Thread.sleep(pcm.length / 16);
			Device.writeRecording(pcm);
			// true ends the recording and lets the upload go on to a result, while
			// RecognitionJobsTest passes false to cancel with no later callbacks.
			audio.stopAll(true, Common.RECORDING);
		}
		// The await result is not checked, so after 60 s with no result or error the run just
		// ends.
		done.await(60, TimeUnit.SECONDS);
	}
}
