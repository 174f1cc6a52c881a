package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obtalor.ers.pentaone.AppStart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/** Sound loads, plays, pauses, resumes, moves, sets the volume and stops; AudioRecorder records with ticks. */
public class AudioHandlerTest extends DeviceApiTest {
	private static final String PLAY = "{\"repeatcount\":\"1\",\"repeatstartpos\":\"-1\",\"repeatstoppos\":\"-1\","
			+ "\"playingeventtime\":\"100\",\"intervaltimestate\":\"0\"}";
	private static final String RECORD = "{\"samplerate\":\"8000\",\"audioFormat\":\"OGG\",\"EnvironmentPath\":\"1\","
			+ "\"intervaltimestate\":\"0\",\"playingeventtime\":\"0\",";
	private File userApp;

	@Before
	public void speakerAndMicrophone() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		userApp = new File(runtime.getFilesDir(), "TALRIFEN");
		userApp.mkdirs();
		Files.write(new File(userApp, "song.mp3").toPath(), new byte[16]);
	}

	@Test
	public void playsPausesResumesMovesAndStops() throws Exception {
		exec("s1", "Sound", "constructor", "{}");
		exec("s1", "Sound", "load", "{\"target\":\"song.mp3\",\"EnvironmentPath\":\"1\"}");
		assertEquals("{\"url\":\"%USERAPP%song.mp3\",\"reason\":0,\"playtime\":600000,\"curtime\":0}",
				event("s1", "_onload", ""));
		exec("s1", "Sound", "play", PLAY);
		event("s1", "_onplay", "\"reason\":1");
		event("s1", "_onplaying", "\"reason\":3");
		exec("s1", "Sound", "pause", "{}");
		event("s1", "_onstop", "\"reason\":6");
		exec("s1", "Sound", "resume", "{}");
		event("s1", "_onplay", "\"reason\":2");
		exec("s1", "Sound", "movePos", "{\"desttime\":\"1000\"}");
		event("s1", "_onmovepos", "\"reason\":7,\"playtime\":600000,\"curtime\":1000");
		exec("s1", "Sound", "setvolum", "{\"volume\":\"0.5\"}");
		AudioManager audio = runtime.getSystemService(AudioManager.class);
		AppStart.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 8, "the volume");
		exec("s1", "Sound", "stop", "{}");
		event("s1", "_onstop", "\"reason\":5");
	}

	@Test
	public void recordsWithTicksUntilStopped() throws Exception {
		exec("r1", "AudioRecorder", "constructor", "{}");
		exec("r1", "AudioRecorder", "recordingStart", RECORD + "\"audiofile\":\"memo.ogg\",\"channelconfig\":\"1\"}");
		event("r1", "_onrecording", "\"url\":\"%USERAPP%memo.ogg\",\"reason\":1");
		JSONObject tick = new JSONObject(event("r1", "_onrecording", "\"reason\":3"));
		assertEquals(200, tick.getInt("curtime"));

		Files.write(new File(userApp, "memo.ogg").toPath(), new byte[16]); // what the microphone recorded
		exec("r1", "AudioRecorder", "recordingStop", "{}");
		assertEquals(600000, new JSONObject(event("r1", "_onrecording", "\"reason\":4")).getInt("curtime"));
		event("r1", "_onstop", "\"reason\":5");
	}

	@Test
	public void errorsReachTheEngine() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
		exec("s1", "Sound", "constructor", "{}");
		exec("s1", "Sound", "load", "{\"target\":\"none.mp3\",\"EnvironmentPath\":\"1\"}");
		event("s1", "_onerror", "\"errorcode\":\"1001\"");
		exec("s1", "Sound", "load", "{\"target\":\"song.mp3\",\"EnvironmentPath\":\"1\"}");
		exec("s1", "Sound", "play", PLAY);
		event("s1", "_onerror", "{\"errorcode\":" + MediaPlayer.MEDIA_ERROR_UNKNOWN + ",\"errormsg\":" + MediaPlayer.MEDIA_ERROR_IO + "}");

		exec("r1", "AudioRecorder", "constructor", "{}");
		exec("r1", "AudioRecorder", "recordingStart", RECORD + "\"audiofile\":\"memo.ogg\",\"channelconfig\":\"3\"}");
		event("r1", "_onerror", "\"errorcode\":\"1304\"");
		Files.write(new File(userApp, "old.ogg").toPath(), new byte[16]);
		exec("r1", "AudioRecorder", "recordingStart", RECORD + "\"audiofile\":\"old.ogg\",\"channelconfig\":\"1\"}");
		event("r1", "_onerror", "\"errorcode\":\"1306\"");
	}
}
