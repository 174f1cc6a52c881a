package com.talrifen.view.videoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.talrifen.Native;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Inline video surface of the VideoPlayer plugin. A MediaPlayer decodes into a SurfaceTexture
 * that is drawn flat over the whole view or, in 360 mode, on the inside of a sphere that touch
 * drags and gyroscope events turn. The states follow VideoView's numbering, and play-state
 * changes and errors go to the engine as "_on_plugin_event" events on the handle.
 */
public class VrVideoGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
		SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String LOG_TAG = "VrVideoGLSurfaceView";

	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	// PlayStateChange codes sent to the engine
	private static final String PLAYSTATE_STOPPED = "1";
	private static final String PLAYSTATE_PAUSED = "2";
	private static final String PLAYSTATE_PLAYING = "3";
	private static final String PLAYSTATE_ENDED = "8";
	private static final String PLAYSTATE_READY = "10";

	private static final float FIELD_OF_VIEW = 75f;
	private static final float MAX_PITCH = 85f;
	private static final int SPHERE_STACKS = 32;
	private static final int SPHERE_SLICES = 64;

	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uSTMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	private long handle;
	private MediaPlayer mediaPlayer;
	private Surface surface;
	private volatile int currentState = STATE_IDLE;
	private volatile int targetState = STATE_IDLE;
	private float volume = 1f;
	private boolean mute;
	private boolean loop;
	private int pendingSeekMs = -1;

	private volatile boolean vr360Mode;
	private volatile float yaw;
	private volatile float pitch;
	private float lastTouchX, lastTouchY;
	private long lastSensorTimestamp;

	// GL thread state
	private SurfaceTexture surfaceTexture;
	private boolean frameAvailable;
	private boolean hasFrame;
	private int program;
	private int textureId;
	private int mvpMatrixHandle, stMatrixHandle, positionHandle, textureCoordHandle;
	private final float[] stMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	private final float[] identityMatrix = new float[16];
	private FloatBuffer quadVertices, quadTexCoords;
	private FloatBuffer sphereVertices, sphereTexCoords;
	private ShortBuffer sphereIndices;
	private int sphereIndexCount;
	private float aspect = 1f;

	public VrVideoGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		Matrix.setIdentityM(stMatrix, 0);
		Matrix.setIdentityM(identityMatrix, 0);
		buildQuad();
		buildSphere();
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	public int getCurrentState() {
		return currentState;
	}

	public void setTargetState(int state) {
		targetState = state;
	}

	/**
	 * Releases any current player and prepares the new URI. Playback starts once prepared if the
	 * target state is PLAYING.
	 */
	public void setVideoURI(Uri uri) {
		releasePlayer();
		pendingSeekMs = -1;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			if (surface != null) {
				mediaPlayer.setSurface(surface);
			}
			mediaPlayer.setDataSource(getContext(), uri);
			mediaPlayer.setLooping(loop);
			mediaPlayer.prepareAsync();
			currentState = STATE_PREPARING;
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			Log.e(LOG_TAG, "Unable to open " + uri + ": " + e);
			reportError();
		}
	}

	public void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			if (currentState != STATE_PLAYING) {
				currentState = STATE_PLAYING;
				sendPlayState(PLAYSTATE_PLAYING);
			}
		}
		targetState = STATE_PLAYING;
	}

	public void pause() {
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = STATE_PAUSED;
			sendPlayState(PLAYSTATE_PAUSED);
		}
		targetState = STATE_PAUSED;
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			releasePlayer();
			sendPlayState(PLAYSTATE_STOPPED);
		}
		targetState = STATE_IDLE;
	}

	/**
	 * Duration in ms, or -1 while no video is prepared.
	 */
	public int getDuration() {
		return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
	}

	public void setVolume(float volume) {
		this.volume = volume;
		applyVolume();
	}

	public void setMute(boolean mute) {
		this.mute = mute;
		applyVolume();
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(loop);
		}
	}

	/**
	 * Seeks to the given time in seconds; before the video is prepared the seek is kept for then.
	 */
	public void setCurrentTime(float seconds) {
		int ms = Math.round(seconds * 1000f);
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(ms);
		} else {
			pendingSeekMs = ms;
		}
	}

	public void set360VRMode(boolean enabled) {
		vr360Mode = enabled;
		requestRender();
	}

	/**
	 * A drag turns the 360 view so that the picture follows the finger.
	 */
	public void setTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float degreesPerPixel = FIELD_OF_VIEW / Math.max(getHeight(), 1);
				if (vr360Mode) {
					turn(-(event.getX() - lastTouchX) * degreesPerPixel, -(event.getY() - lastTouchY) * degreesPerPixel);
				}
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				break;
		}
	}

	/**
	 * Gyroscope rates turn the 360 view with the device.
	 */
	public void setSensorEvent(SensorEvent event) {
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
			return;
		}
		long last = lastSensorTimestamp;
		lastSensorTimestamp = event.timestamp;
		if (last == 0 || !vr360Mode) {
			return;
		}
		float dt = (event.timestamp - last) / 1.0e9f;
		turn(-(float) Math.toDegrees(event.values[1] * dt), -(float) Math.toDegrees(event.values[0] * dt));
	}

	private void turn(float deltaYaw, float deltaPitch) {
		yaw = (yaw + deltaYaw) % 360f;
		pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch + deltaPitch));
		requestRender();
	}

	private boolean isInPlaybackState() {
		return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}

	private void applyVolume() {
		if (mediaPlayer != null) {
			float v = mute ? 0f : volume;
			mediaPlayer.setVolume(v, v);
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		currentState = STATE_IDLE;
	}

	private void reportError() {
		currentState = STATE_ERROR;
		targetState = STATE_ERROR;
		Native.SendWapperEvent(handle, "_on_plugin_event", "MediaError",
				Integer.toString(TalrifenVrVideoView.LOAD_VIDEO_STATUS_ERROR));
	}

	private void sendPlayState(String code) {
		Native.SendWapperEvent(handle, "_on_plugin_event", "PlayStateChange", code);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		currentState = STATE_PREPARED;
		applyVolume();
		mp.setLooping(loop);
		if (pendingSeekMs >= 0) {
			mp.seekTo(pendingSeekMs);
			pendingSeekMs = -1;
		}
		sendPlayState(PLAYSTATE_READY);
		if (targetState == STATE_PLAYING) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		currentState = STATE_PLAYBACK_COMPLETED;
		targetState = STATE_PLAYBACK_COMPLETED;
		sendPlayState(PLAYSTATE_ENDED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "MediaPlayer error " + what + "," + extra);
		reportError();
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		releasePlayer();
		super.onDetachedFromWindow();
		if (surface != null) {
			surface.release();
			surface = null;
		}
		synchronized (this) {
			if (surfaceTexture != null) {
				surfaceTexture.release();
				surfaceTexture = null;
			}
		}
	}

	// ---- rendering (GL thread) ----

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = createProgram();
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		final SurfaceTexture texture = new SurfaceTexture(textureId);
		texture.setOnFrameAvailableListener(this);
		final SurfaceTexture previous;
		synchronized (this) {
			previous = surfaceTexture;
			surfaceTexture = texture;
			frameAvailable = false;
			hasFrame = false;
		}
		// The player lives on the UI thread; hand it the new surface there.
		post(new Runnable() {
			@Override
			public void run() {
				if (surface != null) {
					surface.release();
				}
				surface = new Surface(texture);
				if (mediaPlayer != null) {
					mediaPlayer.setSurface(surface);
				}
				if (previous != null) {
					previous.release();
				}
			}
		});
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		aspect = height > 0 ? (float) width / height : 1f;
		Matrix.perspectiveM(projectionMatrix, 0, FIELD_OF_VIEW, aspect, 0.1f, 10f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (frameAvailable && surfaceTexture != null) {
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(stMatrix);
				frameAvailable = false;
				hasFrame = true;
			}
		}
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (!hasFrame) {
			return;
		}

		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);

		if (vr360Mode) {
			Matrix.setIdentityM(viewMatrix, 0);
			Matrix.rotateM(viewMatrix, 0, pitch, 1f, 0f, 0f);
			Matrix.rotateM(viewMatrix, 0, yaw, 0f, 1f, 0f);
			Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
			GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
			bindAttributes(sphereVertices, sphereTexCoords);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, sphereIndexCount, GLES20.GL_UNSIGNED_SHORT, sphereIndices);
		} else {
			GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, identityMatrix, 0);
			bindAttributes(quadVertices, quadTexCoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(textureCoordHandle);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture texture) {
		synchronized (this) {
			frameAvailable = true;
		}
		requestRender();
	}

	private void bindAttributes(FloatBuffer vertices, FloatBuffer texCoords) {
		vertices.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glEnableVertexAttribArray(positionHandle);
		texCoords.position(0);
		GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
		GLES20.glEnableVertexAttribArray(textureCoordHandle);
	}

	private void buildQuad() {
		quadVertices = floatBuffer(new float[] { -1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f });
		quadTexCoords = floatBuffer(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });
	}

	/**
	 * Unit sphere around the camera with the equirectangular picture mapped so that its centre lies
	 * straight ahead (-Z) and it reads left to right from inside.
	 */
	private void buildSphere() {
		int columns = SPHERE_SLICES + 1;
		float[] vertices = new float[(SPHERE_STACKS + 1) * columns * 3];
		float[] texCoords = new float[(SPHERE_STACKS + 1) * columns * 2];
		int v = 0, t = 0;
		for (int i = 0; i <= SPHERE_STACKS; i++) {
			double theta = Math.PI * i / SPHERE_STACKS;
			for (int j = 0; j <= SPHERE_SLICES; j++) {
				float u = (float) j / SPHERE_SLICES;
				double phi = 2 * Math.PI * u - Math.PI;
				vertices[v++] = (float) (Math.sin(theta) * Math.sin(phi));
				vertices[v++] = (float) Math.cos(theta);
				vertices[v++] = (float) (-Math.sin(theta) * Math.cos(phi));
				texCoords[t++] = u;
				texCoords[t++] = 1f - (float) i / SPHERE_STACKS;
			}
		}
		short[] indices = new short[SPHERE_STACKS * SPHERE_SLICES * 6];
		int n = 0;
		for (int i = 0; i < SPHERE_STACKS; i++) {
			for (int j = 0; j < SPHERE_SLICES; j++) {
				short a = (short) (i * columns + j);
				short b = (short) ((i + 1) * columns + j);
				indices[n++] = a;
				indices[n++] = b;
				indices[n++] = (short) (a + 1);
				indices[n++] = (short) (a + 1);
				indices[n++] = b;
				indices[n++] = (short) (b + 1);
			}
		}
		sphereVertices = floatBuffer(vertices);
		sphereTexCoords = floatBuffer(texCoords);
		sphereIndices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		sphereIndices.put(indices).position(0);
		sphereIndexCount = indices.length;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	private static int createProgram() {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(LOG_TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
		}
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(LOG_TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
