/*
 * Records a voice clip from the microphone into a 3gp file in the cache directory, then uploads it
 * on a background thread and hands the URL back to the caller as the activity result. The recorder
 * field is the screen's only recording state: it is non-null exactly while a clip is being
 * recorded, so the one button starts or stops depending on it. When the microphone permission is
 * missing, the permission callback restarts the start path. Leaving the screen while recording
 * throws the clip away.
 */
package net.valrivio.sail.onechat.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.onechat.MediaUtils;

/**
 * Records a voice message and uploads it. The first tap starts recording, the second stops it and
 * uploads the clip; the result carries the int extras "duration" (ms) and "size" (bytes) and the
 * String extra "url". Back cancels without a result.
 */
public class RecordAudioActivity extends BaseActivity {
	/**
	 * Request code for the microphone permission prompt.
	 */
	private static final int ON_REQUEST_PERMISSIONS_RESULT = 2612;

	private TextView timeText;
	private Button recordButton;
	private View loadingView;

	/**
	 * Set in startRecording and reset to null by releaseRecorder on every stop, failure or pause,
	 * so a later tap always begins from a fresh recorder.
	 */
	private MediaRecorder recorder;
	private File audioFile;
	/**
	 * Elapsed-realtime clock at the start of recording, used both for the on-screen timer and for
	 * the duration extra.
	 */
	private long startTime;
	private final Handler handler = new Handler();

	private final Runnable timeUpdater = new Runnable() {
		@Override
		public void run() {
			// For example 75,400 ms elapsed gives 75400 / 60000 = 1 minute and (75400 / 1000) % 60
			// = 15 seconds, shown as "1:15".
			long elapsed = SystemClock.elapsedRealtime() - startTime;
			timeText.setText(String.format("%d:%02d", elapsed / 60000, (elapsed / 1000) % 60));
			// Reposts itself every 200 ms, so the timer keeps running until stopAndUpload or
			// onPause removes the callback.
			handler.postDelayed(this, 200);
		}
	};

	public static Intent newIntent() {
		return new Intent(GlobalApplication.appContext, RecordAudioActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("음성 메시지");
		setContentView(R.layout.onechat_record_audio);

		timeText = (TextView) findViewById(R.id.record_time);
		timeText.setText("0:00");
		loadingView = findViewById(R.id.loading);
		loadingView.setVisibility(View.GONE);
		recordButton = (Button) findViewById(R.id.record_button);
		recordButton.setText("녹음 시작");
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					startRecording();
				} else {
					stopAndUpload();
				}
			}
		});
	}

	private void startRecording() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Returns without recording; onRequestPermissionsResult calls startRecording again
			// once the user grants access.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, ON_REQUEST_PERMISSIONS_RESULT);
			return;
		}

		// 3gp, as AudioItem caches and plays it.
		audioFile = new File(GlobalApplication.getCacheDirectory(), "record" + System.currentTimeMillis() + ".3gp");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Logger2.logError(e);
			// Clears recorder so the next tap tries to start again rather than stop.
			releaseRecorder();
			Toaster.show("녹음하지 못했습니다.");
			return;
		}

		startTime = SystemClock.elapsedRealtime();
		handler.post(timeUpdater);
		recordButton.setText("중지하고 보내기");
	}

	private void stopAndUpload() {
		if (recorder == null) return;

		handler.removeCallbacks(timeUpdater);
		// Measured before stop() so the duration extra is the recorded time in milliseconds, cast
		// to int.
		final int duration = (int) (SystemClock.elapsedRealtime() - startTime);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded, e.g. after a very short tap.
			releaseRecorder();
			audioFile.delete();
			recordButton.setText("녹음 시작");
			Toaster.show("녹음하지 못했습니다.");
			return;
		}
		releaseRecorder();

		recordButton.setEnabled(false);
		loadingView.setVisibility(View.VISIBLE);
		// The thread works on a final copy of the file.
		final File file = audioFile;
		new Thread() {
			@Override
			public void run() {
				final String url = MediaUtils.uploadWithPrefix(file, "oc/audio");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the user backed out during the upload, the answer is dropped and no
						// result is set.
						if (isFinishing()) return;
						loadingView.setVisibility(View.GONE);
						// uploadWithPrefix gives null on any failure; the button is re-enabled so
						// a new clip can be recorded.
						if (TextUtils.isEmpty(url)) {
							Toaster.show("서버와 통신하지 못했습니다. 다시 시도해주세요.");
							recordButton.setEnabled(true);
							recordButton.setText("녹음 시작");
							return;
						}

						Intent data = new Intent();
						data.putExtra("duration", duration);
						data.putExtra("size", (int) file.length());
						data.putExtra("url", url);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		}.start();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (ON_REQUEST_PERMISSIONS_RESULT == requestCode) {
			// An empty result array, as when the prompt is dismissed, counts as a denial and
			// closes the screen.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRecording();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen while recording drops the clip.
		if (recorder != null) {
			handler.removeCallbacks(timeUpdater);
			try {
				// stop() can throw when nothing was recorded; the clip is discarded either way, so
				// the error is ignored.
				recorder.stop();
			} catch (RuntimeException ignore) {
			}
			releaseRecorder();
			audioFile.delete();
			recordButton.setText("녹음 시작");
			timeText.setText("0:00");
		}
		super.onPause();
	}

	@Override
	protected String getScreenPath() {
		return "/one_record_audio";
	}
}
