/*
 * Plays local or HTTP audio and records from the microphone, driven by JSON commands and reporting
 * progress as device events through Native.SendDeviceEvent. execute either starts the permission
 * request or passes the command to executeAudioHandler, which picks the handler from the "method"
 * key. One MediaPlayer and one MediaRecorder are created in init, reset between uses and freed in
 * release. startPlay plays whatever readFile holds, so a load through loadFilename or
 * serverPlayAudio is expected first; that load also sets m_lTotalTime, which startPlay uses as the
 * default section end. Flags such as isPlaying, m_pauseState and isRepeat are shared with
 * java.util.Timer threads that poll position, report progress and count recording time.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioHandler extends TalrifenPlugin implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, TalrifenPermissionListener
{
	private static final String LOG_TAG = "AudioHandler";

	private static int REASON_PLAY_START=1;
	private static int REASON_RESUME=2;
	private static int REASON_PLAYING=3;
	private static int REASON_PLAY_END=4;	
	private static int REASON_STOP=5;


	private static int REASON_PAUSE=6;	
	private static int REASON_MOVEPOS=7;
	private static int REASON_LOAD=0;

	/**
	 * Recording reason codes reuse the values 1, 3, 4 and 5 of the playback codes, and REASON_STOP
	 * and REASON_RECORD_STOP both go out as "_onstop", so the reason value alone does not tell
	 * playback from recording.
	 */
	private static int REASON_RECORDING_START=1;
	private static int REASON_RECORDING=3;
	private static int REASON_RECORDING_END=4;	
	private static int REASON_RECORD_STOP=5;
	
	
	/**
	 * A single player and a single recorder serve every command; they are reset rather than
	 * recreated between uses.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	/**
	 * isPlaying is this class's own view of playback: pause clears it while the player stays
	 * paused, and m_pauseState then marks that resume may restart it.
	 */
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private boolean isRepeat = false;
	/**
	 * m_bTimeState becomes true when the caller passes "0" as the interval time state, which turns
	 * on the periodic _onplaying and _onrecording events; m_bRecordState picks which file name the
	 * events report.
	 */
	private boolean m_bTimeState = false;
	private boolean m_bRecordState = false;
	private boolean m_pauseState = false;
	
	/**
	 * Storage code from the caller: "1" and "2" become the %USERAPP% and %SD_CARD% prefixes in
	 * event urls, "2" also requires mounted external storage, and serverPlayAudio sets "3".
	 */
	private String m_strEnvironmentPath = "";
	

	
	/**
	 * saveFile and readFile hold the full paths used by the recorder and player, while the temp
	 * fields keep the caller's names for event urls.
	 */
	private String saveFile = "";
	private String readFile = "";
	private String m_strtempSaveFile = "";
	private String m_strtempReadFile = "";
	
	/**
	 * Pan runs from 0 to 1 with 0.5 centred, and -1 is also kept; m_nVolume is the 0 to 15 level
	 * from setVolumeChange.
	 */
	private float m_nPan = 0.5f;
	private int m_nVolume = 10;
	/**
	 * Section bounds are in milliseconds; m_nPlay_Count is the number of passes requested (0 loops
	 * without end), and m_nReplay_Count counts finished passes.
	 */
	private int m_nRepeat_Start = 0;
	private int m_nRepeat_End = 0;
	private int m_nPlay_Count = 0;
	private int m_nReplay_Count = 0;
	
	/**
	 * m_nMove holds a seek made while stopped, applied by the next startPlay; m_lCurTime is the
	 * last position or recording time reported.
	 */
	private int m_nMove = 0;	
	private long m_lTotalTime = 0;
	private long m_lCurTime = 0;
	
	/**
	 * playtimer checks the section end every 100 ms, timer sends _onplaying at the caller's
	 * interval, recordTimer counts recording time, and networkTimer polls connectivity every
	 * second during a stream load.
	 */
	private Timer playtimer = null;
	private Timer timer = null;
	private Timer recordTimer = null;
	private Timer networkTimer = null;

	public AudioHandler(String name) {
		super(name);
	}

	/**
	 * Must run before any command. The listeners set here make onCompletion and onError fire, and
	 * reset leaves both objects idle so a data source or audio source can be set next.
	 */
	@Override
	public void init(JSONObject jsonObject) {
		mPlayer = new MediaPlayer();
		mRecorder = new MediaRecorder();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.reset();
		mRecorder.reset();
	}

	/**
	 * Playback and recording are stopped first so their final events are sent and their timers
	 * cancelled before the native objects are freed.
	 */
	@Override
	public void release(JSONObject jsonObject) {
        if (mPlayer != null)
        {
            stopPlaying(false);
            mPlayer.release();

        }
        if (mRecorder != null)
        {
        	stopRecording();
            mRecorder.release();
        }
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject)
	{
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeAudioHandler(paramObject);		
	}
	
	/**
	 * The method argument is not read; the action comes from the "method" key of paramObject. When
	 * permissions are missing, this call only starts the request on the UI thread, and a command
	 * runs later only when onPermissionGranted hands an object to executeAudioHandler.
	 */
	@Override
	public void execute(String method, JSONObject paramObject) {
		
		Log.w(LOG_TAG, "execute" + " paramObject:" + paramObject.toString());
		
		TalrifenPermissionManager talrifenPermissionManager = TalrifenPermissionManager.getInstance();
		talrifenPermissionManager.setClazz(this.getClass());
		if (!talrifenPermissionManager.hasPermissions())
		{
			talrifenPermissionManager.permissionrunUiThread();
		}
		else
		{
			executeAudioHandler(paramObject);
		}
	}

	/**
	 * Unknown actions fall through with no effect. A missing key throws JSONException, which is
	 * logged and ends the command, but number parsing errors from Integer.valueOf or
	 * Float.parseFloat are not caught here.
	 */
	private void executeAudioHandler(JSONObject paramObject)
	{
		try
		{
			String action = paramObject.getString("method");

			// Load then play once: startPlay("-1", "-1", "1", "0", "1") keeps the previous start,
			// ends at the loaded length, asks for one pass, sets no periodic timer and turns
			// periodic events off. A failed HTTP load aborts, while a failed local load is
			// reported by loadFilename and startPlay still runs.
			if (action.equals("shotplay"))
			{
				JSONObject params = paramObject.getJSONObject("params");

				String filePath = params.getString("filePath");
				String Environmentpath = params.getString("EnvironmentPath");

				if(filePath.startsWith("http://") ){
					if(serverPlayAudio(filePath) == false){
						return;
					}
					Log.d(LOG_TAG, "http");
				}else{
					Log.d(LOG_TAG, "loadFilename start uri : "+filePath+" environmentPath : "+Environmentpath);
					loadFilename(filePath, Environmentpath);	
				}							
				startPlay("-1", "-1", "1", "0", "1");
			}
			else if (action.equals("shotstop"))
			{
				stopPlaying(false);
			}
			else if (action.equals("recordingStart"))
			{				
				JSONObject params = paramObject.getJSONObject("params");

				String m_strAudiofile = params.getString("audiofile");
				String m_strSamplerate = params.getString("samplerate");
			    String m_strChannelconfig = params.getString("channelconfig");
			    String m_strAudioFormat = params.getString("audioFormat");
				// This local shadows the field of the same name; startRecording copies it into the
				// field.
				String m_strEnvironmentPath = params.getString("EnvironmentPath");
				String intervalTimeState = params.getString("intervaltimestate");
				String playingEventTime = params.getString("playingeventtime");
				
				startRecording(m_strAudiofile,m_strSamplerate,m_strChannelconfig,m_strAudioFormat,m_strEnvironmentPath,intervalTimeState,playingEventTime);
			}
			else if (action.equals("recpause") || action.equals("recresume"))
			{
				// Pause and resume of a recording only log; the recorder keeps running.
				Log.e(LOG_TAG, "Sound Record Pause!!!");
			}

			else if (action.equals("recordingStop"))
			{
				Log.e(LOG_TAG, "Sound Record Stop!!!");
				stopRecording();
			}

			else if (action.equals("load")) 
			{
				// Unlike shotplay, the result of serverPlayAudio is ignored here because it sends
				// its own error events.
				Log.w(LOG_TAG, "load call");
				JSONObject params = paramObject.getJSONObject("params");

				String strTarget = params.getString("target");
				String strEnvironmentPath = params.getString("EnvironmentPath");
				if(strTarget.startsWith("http://") ){
					serverPlayAudio(strTarget);
				}else{
					Log.w(LOG_TAG, "http not");
					loadFilename(strTarget,strEnvironmentPath);
		
				}
			}

			else if (action.equals("play"))
			{
				Log.w(LOG_TAG, "play call ");
				JSONObject params = paramObject.getJSONObject("params");

				String repeatcount = params.getString("repeatcount");
				String repeatstartpos = params.getString("repeatstartpos");
				String repeatstoppos = params.getString("repeatstoppos");
				String playingeventtime = params.getString("playingeventtime");
				String intervaltimestate = params.getString("intervaltimestate");

				Log.w(LOG_TAG,"count : "+repeatcount +" start : "+repeatstartpos +" end : "+repeatstoppos+" time : "+playingeventtime +" timestate : "+intervaltimestate);
				startPlay(repeatstartpos, repeatstoppos, repeatcount, playingeventtime, intervaltimestate);
			}
			else if (action.equals("pause"))
			{
				pause();

			}
			else if (action.equals("resume"))
			{
				Log.w(LOG_TAG, "(method.equals : resume");
				resume();
			}

			else if (action.equals("stop"))
			{
				stopPlaying(false);
			}
			else if (action.equals("movePos"))
			{
				JSONObject params = paramObject.getJSONObject("params");

				// desttime must be an integer string in milliseconds; a value such as "1.5" makes
				// Integer.valueOf throw NumberFormatException.
				String strDesttime = params.getString("desttime");
				seekTo(Integer.valueOf(strDesttime));

			}
			else if (action.equals("repeatplay"))
			{
				JSONObject params = paramObject.getJSONObject("params");

				String repeatcount = params.getString("repeatcount");
				String repeatstartpos = params.getString("repeatstartpos");
				String repeatstoppos = params.getString("repeatstoppos");
				String playingeventtime = params.getString("playingeventtime");
				String intervaltimestate = params.getString("intervaltimestate");

				// Repeat sets isRepeat, so getTimeEndCheck enforces the section and startPlay
				// seeks to its start.
				Repeat(repeatstartpos, repeatstoppos, repeatcount, playingeventtime, intervaltimestate);
			}
			else if (action.equals("setvolum"))
			{
				JSONObject params = paramObject.getJSONObject("params");

				// The volume string is a fraction that setVolumeChange scales to the 0 to 15
				// range.
				String volume = params.getString("volume");
				setVolume(volume);
			}
			else if (action.equals("setpan"))
			{
				JSONObject params = paramObject.getJSONObject("params");

				float pan = Float.parseFloat(params.getString("pan"));

				setPan(pan);
			}
		}
		catch (JSONException e)
		{
			Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
		}
	}
	
	/**
	 * Returns -1 when not playing, paused included; the timer callbacks call it only while
	 * isPlaying is true.
	 */
	protected long getCurrentPosition()
	{
		if (isPlaying)
		{
			return mPlayer.getCurrentPosition();
		}

		return -1;
	}

	/**
	 * When nothing plays, a local file is measured by preparing a throwaway player so the shared
	 * one is untouched; while playing, the shared player's duration is returned. Negative results
	 * are markers: -3 for a local file that failed, -2 and -4 for stream cases. loadFilename
	 * stores the result in m_lTotalTime.
	 */
	protected long getDuration(String strURL)
	{

		if (!isPlaying)
		{
			MediaPlayer amMediaPlayer = new MediaPlayer();

			try
			{
				if (isStreaming(strURL))
				{
					if (isStreaming(strURL))
					{
						long lTotalTime = amMediaPlayer.getDuration();
						amMediaPlayer.reset();
						return lTotalTime;
					}
					return -2;
				}
				else
				{
					try
					{
						// setDataSource takes its own reference to the descriptor, so the stream
						// can be closed before prepare.
						final FileInputStream fisPlayer = new FileInputStream(new File(strURL));
						try
						{
							final FileDescriptor fdPlayer = fisPlayer.getFD();

							amMediaPlayer.reset();
							amMediaPlayer.setDataSource(fdPlayer);
						}
						finally
						{
							fisPlayer.close();
						}
						amMediaPlayer.prepare();

						long lTotalTime = amMediaPlayer.getDuration();
						amMediaPlayer.reset();
						return lTotalTime;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return -3;
				}
			}
			finally
			{

				// Frees the throwaway player on every return path, including the error ones.
				amMediaPlayer.release();
			}
		}

		else
		{
			if (isPlaying)
			{
				if (!isStreaming(strURL))
				{
					return mPlayer.getDuration();
				}
				else
				{
					if (isStreaming(strURL))
					{
						try
						{
							return mPlayer.getDuration();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return -4;
					}

					return -2;
				}
			}
		}

		return -2;
	}

	private boolean isStreaming(String strURL)
	{
		if (strURL.contains("http://"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Called at the natural end of the file. With m_nPlay_Count 3, completions with
	 * m_nReplay_Count 0 and 1 restart the player and the one at 2 stops it, giving three passes;
	 * with 0, count - 1 is -1, which never matches, so it restarts every time.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		if ((m_nPlay_Count >= 0) && m_nReplay_Count == (m_nPlay_Count - 1))
		{
			isPlaying = false;
			Log.d(LOG_TAG, "stopPlaying();");
			stopPlaying(true);
			return;
		}
		else
		{
			if (m_nPlay_Count == 0 || (m_nPlay_Count - 1) != m_nReplay_Count)
			{
				mPlayer.start();
			}
		}
		m_nReplay_Count++;
	}

	/**
	 * what and extra go out as errorcode and errormsg. Returning false tells MediaPlayer the error
	 * was not handled, so it then calls onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		JSONObject err = new JSONObject();
		try
		{
			err.put("errorcode", what);
			err.put("errormsg", extra);
			Native.SendDeviceEvent(getObjectId(), "_onerror", err.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public void onPrepared(MediaPlayer mp)
	{

	}

	/**
	 * Scales a 0 to 1 fraction to 0 to 15: "0.5" gives 7.5, which rounds to 8.
	 */
	public int setVolumeChange(String volum)
	{
		float _vol = Float.valueOf(volum).floatValue();
		int new_volum = Math.round((_vol * 15));

		return (new_volum);
	}

	/**
	 * Called after the audio source is set; MediaRecorder needs the output format before the
	 * encoder. The extension is replaced using the first token before '.', so "memo.wav" with OGG
	 * becomes "memo.ogg". Channel 0 or values above 2 are rejected, and each format accepts only
	 * the listed sampling rates, or else error 1304.
	 */
	private boolean RecorderSetting(String samplerate, String channel_config, String audio_format, String audiofile)
	{
		int channel = Integer.valueOf(channel_config);
		int sps = Integer.valueOf(samplerate);
		if (!audiofile.equals(""))
		{

			StringTokenizer st = new StringTokenizer(audiofile, ".");
			String file = st.nextToken();
			if (channel != 0 && channel <= 2)
			{
				mRecorder.setAudioChannels(channel);
			}

			else
			{
				errorSend("1304", "Recording Setting Error");
				return false;
			}

			try
			{
				// The OGG and MP3 choices write AAC in an MPEG-4 container at 50000 and 32000
				// bit/s, and the AMR choices write a 3GP container, each under the file name
				// extension set below.
				if (audio_format.equals("OGG") || audio_format.equals("ogg"))
				{
					if (sps == 8000 || sps == 11025 || sps == 16000 || sps == 22050 || sps == 32000 || sps == 44100)
					{
						mRecorder.setAudioSamplingRate(sps);
						mRecorder.setAudioEncodingBitRate(50000);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						saveFile = file + ".ogg";
					}
					else
					{
						errorSend("1304", "Recording Setting Error");
						return false;
					}
				}
				else if (audio_format.equals("AMR_NB") || audio_format.equals("amr_nb"))
				{
					if (sps == 8000)
					{
						mRecorder.setAudioSamplingRate(sps);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						saveFile = file + ".mp3";
					}
					else
					{
						errorSend("1304", "Recording Setting Error");
						return false;
					}
				}
				else if (audio_format.equals("AMR_WB") || audio_format.equals("amr_wb"))
				{
					if (sps == 16000)
					{
						mRecorder.setAudioSamplingRate(sps);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
						saveFile = file + ".mp3";
					}

					else
					{
						errorSend("1304", "Recording Setting Error");
						return false;
					}
				}
				else if (audio_format.equals("MP3") || audio_format.equals("mp3"))
				{
					if (sps == 8000 || sps == 11025 || sps == 16000 || sps == 22050)
					{
						mRecorder.setAudioSamplingRate(sps);
						mRecorder.setAudioEncodingBitRate(32000);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						saveFile = file + ".mp3";
					}
					else
					{
						errorSend("1304", "Recording Setting Error");
						return false;
					}
				}
				else
				{

					errorSend("1003", "Not Supported Audio Format");

					return false;
				}
			}
			catch (RuntimeException e)
			{
				errorSend("1003", "Not Supported Audio Format");
				return false;
			}

			// loadRecord adds the storage directory to saveFile and refuses a file that already
			// exists.
			if (!loadRecord(saveFile))
			{
				return false;
			}
			return true;

		}
		errorSend("00001", "parameter error");
		return false;
	}

	/**
	 * The file name and record state are set before any check, so errors report the requested
	 * name. A start while already recording changes only these fields and the time state.
	 */
	private void startRecording(String m_strAudiofile, String m_strSamplerate, String m_strChannelconfig, String m_strAudioFormat, String m_strEnvironmentPath, String intervalTimeState, String playingEventTime)
	{
		if (intervalTimeState.equals("0"))
		{
			m_bTimeState = true;
		}
		else
		{
			m_bTimeState = false;
		}

		m_strtempSaveFile = m_strAudiofile;
		m_bRecordState = true;

		if (!isRecording)
		{
			try
			{
				saveFile = m_strAudiofile;

				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				this.m_strEnvironmentPath = m_strEnvironmentPath;

				if (!RecorderSetting(m_strSamplerate, m_strChannelconfig, m_strAudioFormat, saveFile))
				{
					mRecorder.reset();
					return;
				}

				// The output file must be set after the format and before prepare.
				mRecorder.setOutputFile(saveFile);
				mRecorder.prepare();
				mRecorder.start();

				isRecording = true;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				mRecorder.reset();
				errorSend("1003", "Not Supported Audio Format");
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mRecorder.reset();
				errorSend("1003", "Not Supported Audio Format");
				return;
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
				mRecorder.reset();
				errorSend("1003", "Not Supported Audio Format");
				return;
			}

			SendMsg("_onrecording", REASON_RECORDING_START, 0);
			// Event period in milliseconds, rounded and raised to at least 200: "150" gives 200
			// and "500.4" gives 500.
			final int _time = Math.round(Float.valueOf(playingEventTime).floatValue());
			final int _time1;
			// the timer period is at least 200 ms
			if (_time >= 200)
			{
				_time1 = _time;
			}
			else
			{
				_time1 = 200;
			}
			recordTimer = new Timer();
			recordTimer.schedule(new TimerTask()
			{
				public void run()
				{
					RecordgetTime(_time1);
				}
			}, _time1, _time1);
		}

	}
	
	/**
	 * Sets the section fields and isRepeat, then startPlay parses the same strings again.
	 */
	private void Repeat(String start, String end, String count, String time, String timestate)
	{
		m_nRepeat_Start = Math.round(Float.valueOf(start).floatValue());
		m_nRepeat_End = Math.round(Float.valueOf(end).floatValue());
		m_nPlay_Count = Math.round(Float.valueOf(count).floatValue());
		
		isRepeat = true;
		startPlay(start, end, count, time, timestate);
	}

	/**
	 * "-1" for start or count keeps the earlier value, and "-1" for end uses m_lTotalTime. When
	 * already playing, the section fields are updated but the player is not restarted.
	 */
	private void startPlay(String start, String end, String count, String time, String timestate)
	{
		m_nReplay_Count = 0;
		Log.d(LOG_TAG, "start=>" + start + " end=>" + end + " count=>" + count + " time=>" + time + " timestate=>" + timestate);
		
		// A paused player is left paused; only resume restarts it.
		if (m_pauseState)
		{
			return;
		}

		boolean formatOk = false;

		// Probes readFile with a throwaway player; a failure gives error 1003 before any state
		// changes.
		formatOk = playAudioCk(readFile);

		if (!formatOk)
		{
			Log.d(LOG_TAG, "Not Supported Audio Format");
			errorSend("1003", "Not Supported Audio Format");
			return;
		}
		Log.w(LOG_TAG, "formatCk : " + formatOk);

		if (timestate.equals("0"))
		{
			m_bTimeState = true;
		}
		else
		{
			m_bTimeState = false;
		}

		if (!count.equals("-1"))
		{
			Log.d(LOG_TAG, "count : " + count);
			m_nPlay_Count = Math.round(Float.valueOf(count).floatValue());
		}
		if (!start.equals("-1"))
		{
			Log.d(LOG_TAG, "start : " + start);
			m_nRepeat_Start = Math.round(Float.valueOf(start).floatValue());
		}
		// A length of 0 becomes 1 so the section still has an end after start 0.
		if (end.equals("-1"))
		{
			m_nRepeat_End = (int) m_lTotalTime;

			if (m_nRepeat_End == 0)
			{
				m_nRepeat_End = 1;
			}

		}
		else
		{
			m_nRepeat_End = Math.round(Float.valueOf(end).floatValue());
		}
		// The section is checked only when both count and end are given: start 5000 with end 3000
		// gives error 1006.
		if (!count.equals("-1") && !end.equals("-1"))
		{
			if (m_nRepeat_Start >= m_nRepeat_End)
			{
				errorSend("1006", "Play Section Error!");
				return;
			}
		}

		if (!isPlaying)
		{
			try
			{
				// Reset first so setDataSource is valid whatever state the last use left the
				// player in.
				mPlayer.reset();
				mPlayer.setVolume(1, 1);
				isPlaying = true;
				if (isStreaming(readFile))
				{
					// Starting a stream ends the connectivity poll that serverPlayAudio started.
					if (networkTimer != null)
					{
						networkTimer.cancel();
					}
					mPlayer.setDataSource(readFile);
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.prepare();
				}
				else
				{
					mPlayer.setDataSource(readFile);
					mPlayer.prepare();
				}
				mPlayer.start();
				setPan(m_nPan);

				// A repeat begins at the section start; a pending seek from seekTo is applied
				// after it and takes its place.
				if (isRepeat)
				{
					mPlayer.seekTo(m_nRepeat_Start);
					SendMsg("_onplay", REASON_PLAY_START, m_nRepeat_Start);
				}
				else
				{
					SendMsg("_onplay", REASON_PLAY_START, 0);
				}
				if (m_nMove != 0)
				{
					mPlayer.seekTo(m_nMove);
					m_lCurTime = m_nMove;
					m_nMove = 0;
				}

				Log.d(LOG_TAG, "m_pauseState=>" + m_pauseState + ":isPlaying=>" + isPlaying + ":isRepeat=>" + ":m_nRepeat_Start=>" + m_nRepeat_Start + ":m_nRepeat_End=>" + m_nRepeat_End);
				Log.d(LOG_TAG, ":m_nReplay_Count11=>" + m_nReplay_Count + ":m_nMove=>" + m_nMove);

				// The section check runs every 100 ms. The caller's interval must be an integer
				// string, and "0" or less sets no _onplaying timer.
				playtimer = new Timer();
				playtimer.schedule(new TimerTask()
				{
					public void run()
					{
						getTimeEndCheck();
					}
				}, 100, 100);
				if (Integer.valueOf(time).intValue() > 0)
				{
					timer = new Timer();
					timer.schedule(new TimerTask()
					{
						public void run()
						{
							getTime();
						}
					}, Integer.valueOf(time).intValue(), Integer.valueOf(time).intValue());
				}
			}
			catch (IOException e)
			{
				stopPlaying(false);
			}
			catch (Exception e)
			{
				stopPlaying(false);
				
				Log.d(LOG_TAG, "Exception!! : " + e.toString());
			}

		}

	}

	/**
	 * Runs on the Timer thread; events go out only when periodic events are on.
	 */
	private void getTime()
	{ 
		if (isPlaying)
		{
			m_lCurTime = getCurrentPosition();
			if (m_bTimeState)
			{
				SendMsg("_onplaying", REASON_PLAYING, m_lCurTime);
			}
		}
	}
	/**
	 * With count 2 and section 1000 to 3000, the first overrun seeks back and sets the counter to
	 * 1, and the second stops playback, giving two passes. The check has 100 ms steps, so playback
	 * can run up to about that much past the end.
	 */
	private void getTimeEndCheck()
	{ 
		if (isPlaying)
		{
			m_lCurTime = getCurrentPosition();
			if (isRepeat && m_lCurTime > m_nRepeat_End) 
			{
				if ((m_nPlay_Count != 0 && (m_nReplay_Count >= (m_nPlay_Count - 1))))
				{
					stopPlaying(false);
				}
				else
				{
					mPlayer.seekTo(m_nRepeat_Start);
				}
				m_nReplay_Count++;
			}
		}
	}
	
	/**
	 * Recording time is counted by adding the period on each tick rather than read from the
	 * recorder: a 200 ms period gives 1000 after five ticks.
	 */
	private void RecordgetTime(int time)
	{
		m_lCurTime = m_lCurTime + time;
		
		if (m_bTimeState)
		{
			SendMsg("_onrecording", REASON_RECORDING, m_lCurTime);
		}
	}
	
	/**
	 * Negative values other than -1 become 0 and values above 1 become 1; 0.8 sets left 0.2 and
	 * right 0.8. While stopped, the value is only stored, and startPlay applies it after start.
	 */
	private void setPan(float panvalue)
	{
		Log.e(LOG_TAG, "pan -> " + panvalue);
		if (panvalue != -1 && panvalue < 0)
		{
			panvalue = 0;
		}
		m_nPan = panvalue > 1 ? 1 : panvalue;
		if (isPlaying)
		{
			mPlayer.setVolume(1, 1);
			if (m_nPan == -1 || m_nPan == 0.5)
			{
				mPlayer.setVolume(1, 1);
			}
			else
			{
				mPlayer.setVolume(1 - m_nPan, m_nPan);
			}
		}

	}
	/**
	 * "-1" leaves the volume unchanged. Otherwise the system music stream volume is set and the
	 * system volume UI is shown.
	 */
	private void setVolume(String volume)
	{
		if (!volume.equals("-1"))
		{
			AudioManager am = (AudioManager) getManager().getActivity().getSystemService(Context.AUDIO_SERVICE);
			m_nVolume = setVolumeChange(volume);

			am.setStreamVolume(AudioManager.STREAM_MUSIC, m_nVolume, AudioManager.FLAG_SHOW_UI);

		}
	}

	/**
	 * complete is true when called from onCompletion: the player has already finished, so stop is
	 * skipped and the event carries REASON_PLAY_END. The event is sent before m_lCurTime is
	 * cleared so it reports the last position. m_nPlay_Count is kept.
	 */
	private boolean stopPlaying(boolean complete)
	{

		Log.d(LOG_TAG, "stopPlaying::m_nReplay_Count=>" + m_nReplay_Count);
		SendMsg("_onstop", complete ? REASON_PLAY_END : REASON_STOP, m_lCurTime);
		m_lCurTime = 0;

		m_pauseState = false;
		isPlaying = false;
		isRepeat = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;
		m_nMove = 0;
		 if (networkTimer!= null)
		 {
		 networkTimer.cancel();
		 networkTimer = null;
		 }
		if (playtimer != null)
		{
			playtimer.cancel();
			playtimer = null;
		}
		if (timer!= null)
		 {
		    timer.cancel();
			timer = null;
		 }
		if(!complete)
		{
		mPlayer.stop();
		}
		return true;
	}

	/**
	 * Same reset as stopPlaying, but it sends no event and stops the player whenever it exists.
	 */
	private boolean stopPlayingWillDestroy()
	{
		Log.d(LOG_TAG, "stopPlayingWillDestroy::m_nReplay_Count=>" + m_nReplay_Count);
		m_lCurTime = 0;

		m_pauseState = false;
		isPlaying = false;
		isRepeat = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;
		m_nMove = 0;
		 if (networkTimer!= null)
		 {
		    networkTimer.cancel();
		    networkTimer = null;
		 }
		if (playtimer != null)
		{
			playtimer.cancel();
			playtimer = null;
		}
		if (timer!= null)
		 {
		    timer.cancel();
			timer = null;
		 }
		if(mPlayer != null)
		{
		mPlayer.stop();
		}
		
		return true;
	}	

	/**
	 * The event is _onstop with REASON_PAUSE. The timers keep running, but their callbacks do
	 * nothing while isPlaying is false. Returns false after a pause.
	 */
	private boolean pause()
	{
		if (isPlaying)
		{
			mPlayer.pause();

			isPlaying = false;
			m_pauseState = true;
			SendMsg("_onstop", REASON_PAUSE, m_lCurTime);
		}
		return isPlaying;
	}

	/**
	 * The isPlaying check on the player keeps a second resume from starting it again; returns true
	 * once resumed.
	 */
	private boolean resume()
	{
		if (m_pauseState && !mPlayer.isPlaying())
		{
			mPlayer.start();
			isPlaying = true;
			m_pauseState = false;
			SendMsg("_onplay", REASON_RESUME, m_lCurTime);
		}
		return isPlaying;
	}

	/**
	 * While stopped, the position is kept for the next startPlay. _onmovepos is sent in both
	 * cases.
	 */
	private void seekTo(int mSec)
	{

		if (isPlaying && mPlayer != null)
		{
			mPlayer.seekTo(mSec);
		}
		else
		{
			m_nMove = mSec;
			m_lCurTime = mSec;
		}
		SendMsg("_onmovepos", REASON_MOVEPOS, mSec);
	}

	/**
	 * Sends _onplay with an empty object and starts no playback.
	 */
	private void play()
	{
		play_native();
	}

	private void play_native()
	{
		JSONObject obj = new JSONObject();
		Native.SendDeviceEvent(getObjectId(), "_onplay", obj.toString());
	}

	/**
	 * Cancels the playback timers too. The finished file is opened in the shared player to read
	 * its real duration, which both end events report; if any step throws, the counted time kept
	 * in m_lTotalTime is reported instead.
	 */
	private void stopRecording()
	{
		if (!isRecording)
		{
			return;
		}
		try
		{

			if (playtimer != null)
			{
				playtimer.cancel();
				playtimer = null;
			}
			if (timer!= null)
			{
	            timer.cancel();
				timer = null;
			 }
			if (recordTimer != null)
			{
				recordTimer.cancel();
				recordTimer = null;
			}

			if (mRecorder != null)
			{
				if (isRecording)
				{
					isRecording = false;
					mRecorder.stop();
					mRecorder.reset();

					// The counted time is kept so the failure path below still has a length to
					// report.
					m_lTotalTime = m_lCurTime;
				}
			}
			Log.d(LOG_TAG, "saveFile : " + saveFile);

			final FileInputStream fisPlayer = new FileInputStream(new File(saveFile));
			try
			{
				final FileDescriptor fdPlayer = fisPlayer.getFD();

				mPlayer.reset();// mPlayer 초기화
				mPlayer.setDataSource(fdPlayer);
			}
			finally
			{
				fisPlayer.close();
			}
			mPlayer.prepare();

			long m_lTotal = mPlayer.getDuration();
			SendMsg("_onrecording", REASON_RECORDING_END, m_lTotal);
			SendMsg("_onstop", REASON_RECORD_STOP, m_lTotal);

			// Cleared after the events so they still carry the save file name.
			m_bRecordState = false;

			moveFile(saveFile);

			m_lTotalTime = 0;
			m_lCurTime = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SendMsg("_onrecording", REASON_RECORDING_END, m_lTotalTime);
			SendMsg("_onstop", REASON_RECORD_STOP, m_lTotalTime);
			m_bRecordState = false;
			m_lTotalTime = 0;
			m_lCurTime = 0;
		}

	}

	/**
	 * The source is the saveFile field, whatever path is passed; the destination is the argument.
	 */
	private void moveFile(String path)
	{
		File sourceFile = new File(saveFile);
		File destFile = new File(path);
		sourceFile.renameTo(destFile);
	}

	/**
	 * Storage code "2" needs mounted external storage, or else error 1002. When getEnvironmentPath
	 * returns a non-empty prefix, it is joined to the name and saveFile is updated to match.
	 */
	private boolean loadRecord(String path)
	{
		String strEnvironmentPath = getEnvironmentPath(m_strEnvironmentPath);

		m_strtempSaveFile = path;

		String e_strErrorCode = "", e_strErrorMsg = "";

		if (!m_strEnvironmentPath.equals("2") || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if (!strEnvironmentPath.equals(""))
			{
				path = strEnvironmentPath + path;

				saveFile = path;
				Log.e(LOG_TAG, "path -> " + path);
			}
			boolean bCheckFile = false;
			File file = new File(path);
			// An existing file is never overwritten; error 1306 ends the setup.
			if (file.exists() && file.isFile())
			{
				bCheckFile = true;
				e_strErrorCode = "1306";
				e_strErrorMsg = "Exist file";
			}
			
			// 비정상 루틴
			if(bCheckFile)
			{
				errorSend(e_strErrorCode, e_strErrorMsg);
				return false;
			}

			// From API level 9 the File methods set read, write and execute for all users; earlier
			// levels run chmod 777 as a separate process.
			if (Build.VERSION.SDK_INT >= 9)
			{
				file.setReadable(true, false);
				file.setWritable(true, false);
				file.setExecutable(true, false);
			}
			else
			{
				Runtime runt = Runtime.getRuntime();
				try
				{
					String[] command = { "chmod", "777", path };

					Process proc = runt.exec(command);
					Log.e(LOG_TAG, "process -> " + proc);
				}
				catch (Exception e)
				{
					e.fillInStackTrace();
				}
			}

		}
		else
		{
			e_strErrorCode = "1002";
			e_strErrorMsg = "IO Exception sdcard is not mounted";
			errorSend(e_strErrorCode, e_strErrorMsg);
			return false;
		}
		return true;
	}

	/**
	 * Sets readFile and m_lTotalTime for a later startPlay. It refuses while playing or paused and
	 * sends error 1008 directly, so that event has no url.
	 */
	private void loadFilename(String file, String environmentpath)
	{
		Log.w(LOG_TAG, "loadFilename call");
		
		m_strEnvironmentPath = environmentpath;

		if ((mPlayer != null && mPlayer.isPlaying()) || m_pauseState)
		{
			JSONObject err = new JSONObject();
			try
			{
				err.put("errorcode", "1008");
				err.put("errormsg", "Already playing");
				Native.SendDeviceEvent(getObjectId(), "_onerror", err.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return;
		}
		String e_strErrorCode = "", e_strErrorMsg = "";
		boolean bCheckFile = true;
		

		// Cleared first so a failed load leaves no earlier source for startPlay.
		readFile = "";
		Log.w(LOG_TAG, "file :" + file);
		m_strtempReadFile = file;
		String strEnvironmentPath = getEnvironmentPath(m_strEnvironmentPath);

		if ((!m_strEnvironmentPath.equals("2")) || (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
		{
			if (!strEnvironmentPath.equals(""))
			{
				Log.w(LOG_TAG, "getPath ok!!!");				
				file = strEnvironmentPath + file; 
				Log.w(LOG_TAG, "path += file :" + file);

				File f1 = new File(file);
				Log.w(LOG_TAG, "getAbsolutePath() :" + f1.getAbsolutePath());
				
				FileUtils.chmod(f1.getAbsolutePath());

			}
			File f2 = new File(file);
			if ((f2.exists()) && (f2.isFile()))
			{
				Log.w(LOG_TAG, "파일 있음");				
				bCheckFile = false;
				readFile = file;

				// Stored so startPlay can use it as the section end when end is "-1".
				m_lTotalTime = getDuration(file);

				SendMsg("_onload", REASON_LOAD, 0);
			}
			else
			{
				e_strErrorCode = "1001";
				e_strErrorMsg = "IO Exception File does not exist";
			}
		}
		else
		{
			Log.w(LOG_TAG, "m_strEnvironmentPath.equals(2)  :" );
			e_strErrorCode = "1002";
			e_strErrorMsg = "IO Exception sdcard is not mounted";			
		}

		if(bCheckFile)
		{
			errorSend(e_strErrorCode, e_strErrorMsg);			
		}
	}
	
	private boolean getIsPlaying()
	{
		return isPlaying;
	}

	/**
	 * Storage code "2" with read file "a.mp3" gives url "%SD_CARD%a.mp3"; code "3" adds no prefix,
	 * so a stream's url is the raw link. playtime is m_lTotalTime in every event.
	 */
	private void SendMsg(String strID, int nReason, long lCurTime)
	{
		JSONObject info = new JSONObject();
		try
		{
			String path = "";
			if (m_strEnvironmentPath.equals("1"))
			{
				path = "%USERAPP%";
			}
			else if (m_strEnvironmentPath.equals("2"))
			{
				path = "%SD_CARD%";
			}
			if (m_bRecordState)
			{
				path += m_strtempSaveFile;
			}
			else
			{
				path += m_strtempReadFile;
			}

			info.putOpt("url", path);
			info.put("reason", nReason);
			info.put("playtime", m_lTotalTime);
			info.put("curtime", lCurTime);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Native.SendDeviceEvent(getObjectId(), strID, info.toString());
	}

	/**
	 * Builds the url as SendMsg does, adding m_lCurTime and the error fields.
	 */
	private void errorSend(String err, String errormsg)
	{
		JSONObject info = new JSONObject();
		try
		{
			String path = "";
			if (m_strEnvironmentPath.equals("1"))
			{
				path = "%USERAPP%";
			}
			else if (m_strEnvironmentPath.equals("2"))
			{
				path = "%SD_CARD%";
			}
			if (m_bRecordState)
			{
				path += m_strtempSaveFile;
			}
			else
			{
				path += m_strtempReadFile;
			}

			info.putOpt("url", path);
			info.putOpt("curtime", m_lCurTime);
			info.putOpt("errorcode", err);
			info.putOpt("errormsg", errormsg);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Native.SendDeviceEvent(getObjectId(), "_onerror", info.toString());
	}

	/**
	 * Returns true when setDataSource, setAudioStreamType and prepareAsync all return without
	 * throwing; the reset and release in finally drop the prepare that was started.
	 */
	private boolean playAudioCk(String uri2)
	{
		MediaPlayer amMediaPlayer = new MediaPlayer();
		amMediaPlayer.reset();

		try
		{
			amMediaPlayer.setDataSource(uri2);
			amMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			amMediaPlayer.prepareAsync();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			amMediaPlayer.reset();
			amMediaPlayer.release();
		}
	}

	/**
	 * Checks Wi-Fi or mobile connectivity, starts a one-second poll, tests the link with a 5
	 * second connect timeout, then prepares the shared player only to read the length. Returns
	 * false when there is no network, the host is unreachable or the player fails.
	 */
	private boolean serverPlayAudio(String filePath)
	{
		boolean bCheckFile = true;
		ConnectivityManager cm = 
		        (ConnectivityManager)getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnect = ((niWifi != null && niWifi.isConnected()) ? true : false);

		NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConnect = ((niMobile != null && niMobile.isConnected()) ? true : false);
		
		
		// The poll sends error 1004 and clears readFile if both networks drop, and it runs until
		// startPlay, stopPlaying or a failure here cancels it.
		if (networkTimer != null)
		{
			networkTimer.cancel();
		}
		networkTimer = new Timer();
		networkTimer.schedule(new TimerTask()
		{
			public void run()
			{
				ConnectivityManager cm = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean isWifiConnect = ((niWifi != null && niWifi.isConnected()) ? true : false);

				NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				boolean isMobileConnect = ((niMobile != null && niMobile.isConnected()) ? true : false);

				if (!isWifiConnect && !isMobileConnect)
				{
					errorSend("1004", "Network is not available");
					readFile = "";
					networkTimer.cancel();
				}

			}
		}, 0, 1000);

		// Code "3" makes event urls the raw link.
		m_strEnvironmentPath = "3";

		if (isWifiConnect || isMobileConnect)
		{
			m_strtempReadFile = filePath;
			readFile = filePath;
		}
		else
		{
			errorSend("1004", "Network is not available");
			bCheckFile = false;
		}
		
		if(bCheckFile)
		{
		HttpURLConnection conn = null;
		try
		{
			// Only the connection is tested; no response code is read.
			URL url2 = new URL(readFile);
			conn = (HttpURLConnection) url2.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.connect();

		}
		catch (IOException e)
		{
			errorSend("1005", "Not reachable");
			networkTimer.cancel();
			bCheckFile = false;			
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();				
			}
		}
		}
		
		if(bCheckFile)
		{
		try
		{
			URL url2 = new URL(filePath);
			InputStream in = url2.openStream();
			in.close();

			Log.d(LOG_TAG, "getduration start for =>" + filePath);

			// The shared player is prepared here only to read the length and is reset again, so
			// startPlay prepares it anew.
			mPlayer.reset();
			mPlayer.setDataSource(filePath);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.prepare();

			m_lTotalTime = mPlayer.getDuration();

			mPlayer.stop();
			mPlayer.reset();
			Log.d(LOG_TAG, "getduration end=>" + m_lTotalTime);
			SendMsg("_onload", REASON_LOAD, 0);
			return true;
		}
		catch (IOException e)
		{
			errorSend("1003", "Not Supported Audio Format");
			return false;

		}
		}
		return bCheckFile;
	}

}
