/*
 * Records a short landscape video with the camera and microphone into the app cache directory and
 * hands the file path back to the caller as an activity result. onCreate sets up the full-screen
 * window and preview surface, then initRecordConfig configures a MediaRecorder from the static
 * RecordVideoConfig values and builds the result Intent up front. The record button works as a
 * toggle: the first tap prepares and starts recording, the second stops, releases and finishes
 * with RESULT_OK. onDestroy releases the recorder if the second tap never came.
 */
package com.quavitia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class RecordVideoActivity extends Activity implements View.OnClickListener {

	private ImageButton record;
	private Intent result;

	private MediaRecorder mRecorder;
	private SurfaceView sView;
	private SurfaceHolder sHolder;
	/**
	 * Drives the record toggle; it is set true only after prepare and start both succeed, so a
	 * failed attempt lets the next tap try again.
	 */
	private boolean isRecording = false;
	private File videoFile;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置无title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_record_video);
		// 设置横屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// 全屏，并选择支持半透明模式,在有surfaceview的activity中使用。
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		record = (ImageButton) findViewById(R.id.record);
		record.setOnClickListener(this);
		sView = (SurfaceView) findViewById(R.id.sView);

		sHolder = sView.getHolder();// 取得holder
		sHolder.setFixedSize(RecordVideoConfig.videoWidth,
				RecordVideoConfig.videoHeight);
		sView.getHolder().setKeepScreenOn(true);// 保持屏幕常亮

		try {
			initRecordConfig();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * <p>
	 * 功能: 设置视频录制参数
	 * */
	private void initRecordConfig() throws IOException {

		// Each call draws a fresh random name, so every recording gets its own file even though
		// the name is kept in a static field.
		RecordVideoConfig.fileName = UUID.randomUUID() + ".mp4";
		videoFile = new File(getCacheDir(), RecordVideoConfig.fileName);
		mRecorder = new MediaRecorder();// 实例化
		// 设置录音的声音来源，MediaRecorder.AudioSource.MIC为麦克风
		mRecorder.reset();
		// MediaRecorder needs this order: sources, then output format, then encoders, size and
		// other settings, and prepare only after all of them; calling a setter out of order makes
		// the recorder throw.
		mRecorder.setAudioSource(RecordVideoConfig.audioSource);
		mRecorder.setVideoSource(RecordVideoConfig.videoSource);
		// 视频输出格式 ，
		mRecorder.setOutputFormat(RecordVideoConfig.outputFormat);
		// 音频编码格式
		mRecorder.setAudioEncoder(RecordVideoConfig.audioEncoder);
		// 视频编码格式
		mRecorder.setVideoEncoder(RecordVideoConfig.videoEncoder);
		// 设置视频帧率

		mRecorder.setVideoFrameRate(RecordVideoConfig.videoFrameRate);

		// 设置音轨个数
		mRecorder.setAudioChannels(2);
		// 设置最大录制的时间
		mRecorder.setMaxDuration(10 * 1000);
		// 设置最大文件大小，只要在合理范围内都可以设置
		mRecorder.setMaxFileSize(RecordVideoConfig.bitRates);
		// 设置音频编码的比特率
		mRecorder.setAudioEncodingBitRate(128);

		// 设置录制视频播放时的方向
		mRecorder.setOrientationHint(90);

		// Recording stops itself after 10 * 1000 = 10000 ms, and the file size cap reuses
		// bitRates, 3 * 1024 * 1024 = 3145728 bytes.
		mRecorder.setVideoSize(RecordVideoConfig.videoWidth,
				RecordVideoConfig.videoHeight);

		mRecorder.setOutputFile(getCacheDir() + "/"
				+ RecordVideoConfig.fileName);
		mRecorder.setPreviewDisplay(sView.getHolder().getSurface());// 预览

		// The result is built now with the same cache path given to setOutputFile, so the stop
		// branch can return it without recomputing it.
		result = new Intent();
		result.putExtra("filePath", getCacheDir() + "/"
				+ RecordVideoConfig.fileName);
	}

	/**
	 * Holds the recorder settings as static fields shared by every instance of the activity; only
	 * fileName changes at run time, set by initRecordConfig.
	 */
	public static class RecordVideoConfig {

		private static int audioSource = MediaRecorder.AudioSource.MIC;

		private static int videoSource = MediaRecorder.VideoSource.CAMERA;

		private static int audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;

		private static int outputFormat = MediaRecorder.OutputFormat.MPEG_4;

		private static int videoEncoder = MediaRecorder.VideoEncoder.H264;

		private static int videoWidth = 1280;
		private static int videoHeight = 720;
		private static int videoFrameRate = 30;
		private static int bitRates = 3 * 1024 * 1024;
		private static String fileName = UUID.randomUUID() + ".mp4";

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record:
			if (!isRecording) {
				// Without a cache directory there is nowhere to write, so recording is refused
				// with a toast.
				if (getCacheDir() != null) {
					try {
						mRecorder.prepare();
						mRecorder.start();// 开始录制
						record.setImageResource(R.drawable.ic_record_finish);

						System.out.println("---recording---");

						isRecording = true;

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(RecordVideoActivity.this, "录制失败！",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(RecordVideoActivity.this, "存储不可用！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// After stop and release the recorder is nulled so onDestroy does not release it a
				// second time; the activity then finishes, so this recorder is never prepared
				// again.
				mRecorder.stop();// 停止刻录
				mRecorder.release();// 刻录完成一定要释放资源
				mRecorder = null;

				setResult(RESULT_OK, result);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		super.onDestroy();
	}

}
