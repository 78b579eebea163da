/*
 * Plays the video at the "url" intent extra in a VideoView with a media controller, and finishes
 * with a toast when that extra is empty. Two Handler runnables run on the main thread.
 * progressRunnable starts 200 ms after creation and refreshes a received-rate label every second.
 * videoRunnable starts once the player is prepared and, every 500 ms, shows the spinner and the
 * rate label while the position stays stuck during playback. Completion, error and destroy all
 * remove both runnables, and completion and error also stop playback and set mVideoView to null.
 * The other callbacks check for that null before using the view.
 */
package com.quavitia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoViewActivity extends Activity implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private VideoView mVideoView;
	private MediaController mController;
	private String url;
	private TextView _DownloadRateTextView;
	private final Handler mHandler = new Handler();
	private int currentPoint;
	private ProgressBar progress;

	private boolean isError;
	private boolean afterView;
	private boolean canSpeed;
	private MediaController mControllerTwo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An absent "full_wake" preference counts as true, so the screen stays on unless it was
		// stored as false.
		boolean isFull = PreferenceManager.getDefaultSharedPreferences(VideoViewActivity.this).getBoolean(
				"full_wake", true);
		if (isFull) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.activity_video_view);
		progress = (ProgressBar) findViewById(R.id.video_loading);
		_DownloadRateTextView = (TextView) findViewById(R.id.download_rate_textview);
		mVideoView = (VideoView) findViewById(R.id.video_view);

		if (getIntent() != null) {
			url = getIntent().getStringExtra("url");
			canSpeed = getIntent().getBooleanExtra("can_speed", false);
		}
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(this, "未获取到视频播放地址", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Both branches build the controller with the same arguments; the "can_speed" extra
			// only decides which field holds it.
			if (canSpeed) {
				mControllerTwo = new MediaController(this, false);
				mVideoView.setMediaController(mControllerTwo);
			} else {
				mController = new MediaController(this, false);
				mVideoView.setMediaController(mController);
			}
			mVideoView.setVideoPath(url);
			mVideoView.requestFocus();
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnCompletionListener(this);
			mHandler.postDelayed(progressRunnable, 200);
		}
	}

	// Shows the download rate once per second
	private Runnable progressRunnable = new Runnable() {
		private long currentRxBytes;
		// -1 means there is no earlier sample, so the first tick shows 0 instead of the whole
		// cumulative count.
		private long lastRxBytes = -1;

		@Override
		public void run() {
			currentRxBytes = getTotalRxBytes();
			if (_DownloadRateTextView != null) {
				_DownloadRateTextView.setText((new StringBuilder()).append(
						lastRxBytes != -1 ? (currentRxBytes - lastRxBytes) : 0)
						.append("kb/s").toString());
			}
			lastRxBytes = currentRxBytes;
			// Removing any pending copy before reposting keeps only one instance of the loop
			// queued.
			mHandler.removeCallbacks(progressRunnable);
			mHandler.postDelayed(progressRunnable, 1000);
		}
	};

	private long getTotalRxBytes() {
		// Support is tested on this app's uid counter, but the value returned is the device-wide
		// received total, turned into kilobytes by integer division.
		if (TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
			return 0;
		} else {
			return (TrafficStats.getTotalRxBytes() / 1024);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts the buffering-check loop alongside playback; it keeps rescheduling itself until
		// the handler callbacks are removed.
		mHandler.postDelayed(videoRunnable, 0);
		mp.start();
	}

	private Runnable videoRunnable = new Runnable() {
		// Position from the previous tick. Because it starts at 0, the spinner shows on the first
		// tick if playback is still at position 0.
		private int old_duration = 0;

		@Override
		public void run() {
			if (mVideoView != null && !isError) {
				int duration = mVideoView.getCurrentPosition();
				// Position unchanged while playing means the video is buffering
				if (old_duration == duration && mVideoView.isPlaying()) {
					showProgress();
				} else {
					hideProgress();
				}
				old_duration = duration;
			} else {
				hideProgress();
			}
			mHandler.removeCallbacks(videoRunnable);
			mHandler.postDelayed(videoRunnable, 500);
		}
	};

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Both loops are stopped before the view is released, so neither can run against a stopped
		// or null view.
		if (mHandler != null) {
			mHandler.removeCallbacks(videoRunnable);
			mHandler.removeCallbacks(progressRunnable);
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			// Null marks the player as released; the runnables and lifecycle callbacks skip it
			// from then on.
			mVideoView = null;
		}
		finish();
	}

	private void hideProgress() {
		if (_DownloadRateTextView != null
				&& _DownloadRateTextView.getVisibility() != View.GONE) {
			_DownloadRateTextView.setVisibility(View.GONE);
		}
		if (progress != null && progress.getVisibility() != View.GONE) {
			progress.setVisibility(View.GONE);
		}
	}

	private void showProgress() {
		if (_DownloadRateTextView != null
				&& _DownloadRateTextView.getVisibility() != View.VISIBLE) {
			_DownloadRateTextView.setVisibility(View.VISIBLE);
		}
		if (progress != null && progress.getVisibility() != View.VISIBLE) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null && !isError) {
			mVideoView.pause();
			// The saved position is restored in onResume.
			currentPoint = mVideoView.getCurrentPosition();
		}
		hideProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoView != null && !isError) {
			// A saved position of 0 means nothing was saved, or playback was paused at the very
			// start; in that case resume does nothing and start is left to onPrepared.
			if (currentPoint != 0) {
				mVideoView.seekTo(currentPoint);
				mVideoView.start();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// The flag makes videoRunnable, onPause and onResume leave the player alone from here on.
		isError = true;
		if (mHandler != null) {
			mHandler.removeCallbacks(videoRunnable);
			mHandler.removeCallbacks(progressRunnable);
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
		try {
			// The dialog is skipped while the activity is finishing, and any exception from
			// building or showing it is ignored. The only way out of the dialog is its button,
			// which finishes the activity.
			if (!this.isFinishing())
				new AlertDialog.Builder(this)
						.setMessage("视频播放出错")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).setCancelable(false).show();
		} catch (Exception e) {
		}
		// Returning true tells MediaPlayer the error is handled, so the completion listener is not
		// called afterwards.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(videoRunnable);
			mHandler.removeCallbacks(progressRunnable);
		}
		// After completion or error, mVideoView is already null, so this only stops playback when
		// the activity is closed some other way.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}
}
