/*
 * Runs the library's jobs from outside: QianyuSystem setup, and StreamingAudio sessions in
 * streaming, silence and file mode, with retries, cancel and failures. They run against
 * RecognitionServer on a loopback port and the audio that Device serves. Each test gets a fresh
 * server, and setUp resets the static Common fields the tests rely on. start installs the audio,
 * makes QianyuSystem initialize again and waits for the keyword id and the device id. Listener.end
 * then waits for the one Response or error String that closes a session, while events keeps the
 * order of callbacks for comparison.
 */
package com.eltanix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import com.eltanix.common.Common;
import com.eltanix.common.QianyuInterface;
import com.eltanix.common.Response;
import com.eltanix.common.SRResultList;
import com.eltanix.stubs.Device;
import com.eltanix.stubs.RecognitionServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library's jobs as a caller runs them, against the server and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionJobsTest {
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own Listener and
	 * events do not carry over.
	 */
	private final Listener listener = new Listener();
	private RecognitionServer server;
	private int port;
	private Activity activity;

	/** Records each callback; a result or an error ends the session. */
	static class Listener implements QianyuInterface {
		final List<String> events = new ArrayList<>();
		/**
		 * Each session that ends puts one object here: the Response of a result, or the String of
		 * an error.
		 */
		final BlockingQueue<Object> end = new LinkedBlockingQueue<>();

		/**
		 * Callbacks may arrive on other threads while the test thread reads, so adding and copying
		 * hold the same lock.
		 */
		synchronized void add(String event) {
			events.add(event);
		}

		synchronized List<String> events() {
			return new ArrayList<>(events);
		}

		Object end() throws InterruptedException {
			// Waits up to 30 s and fails the test if no session has ended.
			Object last = end.poll(30, TimeUnit.SECONDS);
			assertTrue("no result or error arrived", last != null);
			return last;
		}

		public void setState(int state) { add("setState " + state); }
		public void showRecordUI() { add("showRecordUI"); }
		public void showSRResult(Response response, boolean saveRawText) {
			add("showSRResult " + saveRawText);
			end.add(response);
		}
		public void showError(String string) {
			add("showError " + string);
			end.add(string);
		}
		public void showFinishBtn() { add("showFinishBtn"); }
		public void showAnimation() { add("showAnimation"); }
		public void showProgress() { add("showProgress"); }
	}

	/** 8 kHz PCM: low noise, a loud tone standing for speech, then low noise again. */
	static byte[] pcm(int noiseMs, int loudMs, int quietMs) {
		// Eight samples per millisecond; for example, pcm(500, 1000, 1000) gives 20000 samples
		// (40000 bytes), and samples 4000 to 11999 are loud.
		int total = (noiseMs + loudMs + quietMs) * 8;
		byte[] pcm = new byte[total * 2];
		for (int i = 0; i < total; i++) {
			boolean loud = i >= noiseMs * 8 && i < (noiseMs + loudMs) * 8;
			int sample = (int) ((loud ? 8000 : 40) * Math.sin(i * 2 * Math.PI * 440 / 8000));
			// Low byte first, as Device's encoder reads the samples.
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}

	@Before
	public void setUp() throws Exception {
		server = new RecognitionServer(new File("stubs/contexts.xml"));
		port = server.start(0);
		activity = Robolectric.buildActivity(Activity.class).get();
		// Common is static, so the keyword lists and mode flags are reset to streaming with
		// silence detection before each test.
		Common.keywordList.clear();
		Common.streaming = true;
		Common.silence = true;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// starts the library as an app does; returns the keyword id of context 141 once it and the
	// device id have arrived
	private int start(byte[] pcm, int timeout) throws Exception {
		Device.install(pcm);
		// Reset so that this QianyuSystem initializes again rather than being treated as already
		// done.
		Common.initSystem = false;
		new QianyuSystem(2, "127.0.0.1:" + port, activity, timeout, 80, 875).initSystem();
		// Polls for up to 200 × 50 ms = 10 s; if the list never comes, parseInt(null) below throws
		// NumberFormatException.
		for (int i = 0; i < 200 && (QianyuSystem.getKeywordList("141") == null || Common.userDeviceId.equals("-1")); i++) {
			Thread.sleep(50);
		}
		return Integer.parseInt(QianyuSystem.getKeywordList("141"));
	}

	// the value names the keyword id and the seconds of the frames that the weight counts
	private static void assertRecognized(Object end, int keyId, int minFrames, int maxFrames) {
		assertTrue("not a result: " + end, end instanceof Response);
		SRResultList list = (SRResultList) ((Response) end).getResult();
		int weight = list.getWeights()[0];
		assertEquals(1, list.getSize());
		assertTrue("weight " + weight, weight >= minFrames && weight <= maxFrames);
		// The weight is the frame count and each frame is 20 ms, so 125 frames read as "keyword
		// 11, 2.50 s"; Locale.ROOT keeps the decimal point a dot.
		assertEquals(String.format(Locale.ROOT, "keyword %d, %.2f s", keyId, weight * 0.02), list.getStringArray()[0]);
	}

	@Test
	public void initSystemFetchesContextsAndDeviceIdThenUsesTheCache() throws Exception {
		int keyId = start(new byte[0], 10000);
		assertEquals(11, keyId);
		assertEquals("16", QianyuSystem.getKeywordList("141,142"));
		SharedPreferences preferences = activity.getSharedPreferences(Common.eltanixInfo, 0);
		// The cache file name carries the first QianyuSystem argument, the server host and the
		// port.
		File cache = new File(Environment.getExternalStorageDirectory(), "Qianyu/keyXmlFile.xml_2_127.0.0.1." + port);
		// The device id and the cache are stored after initSystem returns, so the test waits up to
		// 10 s for both.
		for (int i = 0; i < 200 && (!preferences.contains(Common.userDeviceIdStr) || cache.length() == 0); i++) {
			Thread.sleep(50);
		}
		// RecognitionServer numbers devices from 1 in the order it first sees them, so the only
		// device gets "1".
		assertEquals("1", preferences.getString(Common.userDeviceIdStr, null));
		assertTrue(cache.exists());

		// a cache longer than 1024 bytes is read whole
		String xml = new String(Files.readAllBytes(cache.toPath()));
		// Fifty extra entries of 26 bytes each add 1300 bytes, which puts the file past 1024
		// bytes.
		Files.write(cache.toPath(), xml.replace("<contexts>", "<contexts>" + "<context key=\"9\" ids=\"9\"/>".repeat(50)).getBytes());
		Common.keywordList.clear();
		Common.initSystem = false;
		new QianyuSystem(2, "127.0.0.1:" + port, activity, 10000, 80, 875).initSystem();
		// This is checked right after initSystem, so the cached list is expected at once;
		// keywordRequests staying at 1 shows that the server was not asked again.
		assertEquals("12", QianyuSystem.getKeywordList("142"));
		assertEquals("1", Common.userDeviceId);
		assertEquals(1, server.keywordRequests());
	}

	@Test
	public void streamingSendsSpeechWhileRecording() throws Exception {
		byte[] pcm = pcm(500, 1000, 1000);
		new StreamingAudio(listener, start(pcm, 10000), 2).startRecording();
		// The weight must cover at least the 1 s of tone (50 frames) and at most the whole 2.5 s
		// input, which is 40000 / 320 = 125 frames.
		assertRecognized(listener.end(), 11, 50, pcm.length / 320);
		assertEquals(Arrays.asList("setState 1", "showAnimation", "showFinishBtn", "showProgress", "showSRResult true"),
				listener.events());
	}

	@Test
	public void silenceModeUploadsTheWholeSpeechOnce() throws Exception {
		Common.streaming = false;
		byte[] pcm = pcm(500, 1000, 1000);
		StreamingAudio audio = new StreamingAudio(listener, start(pcm, 10000), 2);
		audio.startRecording();
		assertRecognized(listener.end(), 11, 50, pcm.length / 320);
		assertEquals(Arrays.asList("setState 1", "showAnimation", "showFinishBtn", "showProgress", "showSRResult true"),
				listener.events());
		assertEquals(1, server.uploads());

		// a second session with no speech
		Device.install(pcm(1500, 0, 0));
		// Shortened so that the silent session times out after 1 s.
		Common.timeout = 1000;
		audio.startRecording();
		assertEquals(Common.noVoiceInputStr, listener.end());
		// The pause gives any late upload time to arrive before the count is checked.
		Thread.sleep(500);
		assertEquals(1, server.uploads());
	}

	@Test
	public void fileModeUploadsTheRecordedFile() throws Exception {
		Common.streaming = false;
		Common.silence = false;
		byte[] pcm = pcm(500, 1000, 500);
		StreamingAudio audio = new StreamingAudio(listener, start(pcm, 10000), 2);
		audio.startRecording();
		// Written after startRecording, once the recording file exists. Every whole 320-byte frame
		// is encoded, so the weight is exactly 32000 / 320 = 100.
		Device.writeRecording(pcm);
		audio.stopAll(true, Common.RECORDING);
		assertRecognized(listener.end(), 11, pcm.length / 320, pcm.length / 320);
		// File mode gives no animation or finish-button callback.
		assertEquals(Arrays.asList("setState 1", "showProgress", "showSRResult true"), listener.events());
	}

	@Test
	public void noSpeechEndsAtTheTimeoutWithNoResult() throws Exception {
		StreamingAudio audio = new StreamingAudio(listener, start(pcm(1500, 0, 0), 1000), 2);
		audio.startRecording();
		assertEquals(Common.noVoiceInputStr, listener.end());
		Thread.sleep(500);
		assertEquals(Arrays.asList("setState 1", "showError " + Common.noVoiceInputStr), listener.events());
		assertEquals(0, server.uploads());

		// the next session sends its speech once
		byte[] pcm = pcm(500, 1000, 1000);
		Device.install(pcm);
		Common.timeout = 10000;
		audio.startRecording();
		assertRecognized(listener.end(), 11, 50, pcm.length / 320);
		Thread.sleep(500);
		assertEquals(Arrays.asList("setState 1", "showError " + Common.noVoiceInputStr, "setState 1", "showAnimation",
				"showFinishBtn", "showProgress", "showSRResult true"), listener.events());
		assertEquals(1, server.uploads());
	}

	@Test
	public void refusedKeywordRequestIsRetriedTenTimes() throws Exception {
		Device.install(new byte[0]);
		Common.initSystem = false;
		// Keyword requests for this app id are expected to be refused; the first request plus ten
		// retries make eleven.
		new QianyuSystem(3, "127.0.0.1:" + port, activity, 10000, 80, 875).initSystem();
		for (int i = 0; i < 300 && server.keywordRequests() < 11; i++) {
			Thread.sleep(100);
		}
		// The extra 3 s checks that no twelfth request follows.
		Thread.sleep(3000);
		assertEquals(11, server.keywordRequests());
	}

	@Test
	public void cancelWhileRecordingShowsNothing() throws Exception {
		// With 3 s of tone, speech is still going on when the cancel comes.
		StreamingAudio audio = new StreamingAudio(listener, start(pcm(500, 3000, 0), 10000), 2);
		audio.startRecording();
		for (int i = 0; i < 200 && !listener.events().contains("showFinishBtn"); i++) {
			Thread.sleep(20);
		}
		// false cancels: the server still receives one upload, but no callback is expected after
		// showFinishBtn.
		audio.stopAll(false, Common.RECORDING);
		for (int i = 0; i < 200 && server.uploads() == 0; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(500);
		assertEquals(1, server.uploads());
		assertEquals(Arrays.asList("setState 1", "showAnimation", "showFinishBtn"), listener.events());
	}

	@Test
	public void refusedAudioShowsRecognitionFailure() throws Exception {
		int keyId = start(new byte[0], 10000);
		Common.returnNoVoice = false;
		// The body holds only the AMR header, so the server finds no frames and answers 30001,
		// which Response maps to srErrStr.
		new Thread(new HttpMultipartRequest(listener, "transcribe_audio", "#!AMR\n".getBytes(), keyId, 2)).start();
		assertEquals(Common.srErrStr, listener.end());
	}

	@Test
	public void noServerShowsNetworkFailure() throws Exception {
		int keyId = start(pcm(500, 1000, 1000), 10000);
		// Stopped after start, so the keyword id is already known but the session finds no server.
		server.stop();
		new StreamingAudio(listener, keyId, 2).startRecording();
		assertEquals(Common.networkErrStr, listener.end());
	}
}
