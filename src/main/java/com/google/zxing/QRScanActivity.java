/*
 * Scans a QR code live from the camera or from an image file, and treats the text as a group-join
 * link. DecodeHandler runs the camera and a DecodeThread through a PREVIEW, SUCCESS, DONE cycle
 * and hands successes to handleDecodeSuccess. Links go through handleScannedUri. Those whose
 * domain is known only to the site also pass LinkCheckCallback and the account-switch callbacks
 * before resolveUri gives them to GroupJoinHandler. Accepted links finish the activity with their
 * text under the "result" extra. Rejections show dialogs, and finishListener on those posts
 * decode_failed to resume scanning. onResume or surfaceCreated start the camera, and onPause stops
 * it.
 */
package com.google.zxing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.camera.CameraManager;
import com.google.zxing.decoding.BitmapLuminanceSource;
import com.google.zxing.decoding.DecodeThread;
import com.google.zxing.decoding.InactivityTimer;
import com.google.zxing.view.ViewfinderResultPointCallback;
import com.google.zxing.view.ViewfinderView;
import com.google.zxing.qrcode.QRCodeReader;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util.GroupJoinHandler;
import com.belrazo.qrscanner.R;
import com.belrazo.util.Log;

import ext.mep.context.ContextHook;
import app.link.base.ChatProvider;
import app.link.base.DomainUtils;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class QRScanActivity extends AppCompatActivity
		implements SurfaceHolder.Callback, ViewfinderView.Listener {

	/**
	 * PREVIEW while frames are requested and decoded. SUCCESS after a result, and as the starting
	 * value that lets the first restart proceed. DONE once quitSynchronously has stopped decoding.
	 */
	private enum DecodeState {
		PREVIEW, SUCCESS, DONE
	}

	private ViewfinderView viewfinderView;

	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between opening
	 * the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null in each onResume and handed unchanged to DecodeThread by initCamera.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer beepPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private AsyncTask<String, Void, Result> decodeTask;
	/**
	 * Holds the image-file bitmap so onDestroy can recycle it.
	 */
	private Bitmap lastBitmap;
	private DecodeHandler decodeHandler;
	private SurfaceView surfaceView;

	/**
	 * Created in onCreate on the main thread. It relays camera and decode-thread messages, and its
	 * state decides whether autofocus keeps looping and whether a restart may proceed.
	 */
	private class DecodeHandler extends Handler {
		private final String TAG = DecodeHandler.class.getSimpleName();
		private DecodeState state;
		private DecodeThread decodeThread;

		public DecodeHandler() {
		}

		/**
		 * Acts only from SUCCESS, so a restart_preview arriving while already previewing does not
		 * request duplicate frames or autofocus passes.
		 */
		private void restartPreviewAndDecode() {
			if (state == DecodeState.SUCCESS) {
				state = DecodeState.PREVIEW;
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
				drawViewfinder();
			}
		}

		void startDecoding(Vector<BarcodeFormat> decodeFormats, String characterSet) {
			// Keeps a second thread from starting if initCamera runs twice. quitSynchronously
			// clears it so the next resume builds a new thread.
			if (decodeThread == null) {
				decodeThread = new DecodeThread(this, decodeFormats, characterSet,
						new ViewfinderResultPointCallback(viewfinderView));
				decodeThread.start();

				// Set to SUCCESS only so that restartPreviewAndDecode below passes its check and
				// switches to PREVIEW.
				state = DecodeState.SUCCESS;

				// Start ourselves capturing previews and decoding
				CameraManager.get().startPreview();
				restartPreviewAndDecode();

			}
		}

		public void quitSynchronously() {
			// DONE stops the autofocus loop in handleMessage even when no thread was ever started.
			state = DecodeState.DONE;
			if (decodeThread == null) {
				return;
			}
			CameraManager.get().stopPreview();
			Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
			quit.sendToTarget();
			try {
				// Waits for the decode thread to end so it cannot post results after onPause
				// closes the camera. An interrupt is only logged.
				decodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Be absolutely sure we don't send any queued up messages
			removeMessages(R.id.decode_succeeded);
			removeMessages(R.id.decode_failed);
			// Cleared so startDecoding creates a fresh thread on the next resume.
			decodeThread = null;
		}

		@Override
		public void handleMessage(Message message) {
			if (message.what == R.id.auto_focus) {
				// When one auto focus pass finishes, start another.
				if (state == DecodeState.PREVIEW) {
					CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
				}
			} else if (message.what == R.id.restart_preview) {
				Log.d(TAG, "Got restart preview message");
				restartPreviewAndDecode();
			} else if (message.what == R.id.decode_succeeded) {
				Log.d(TAG, "Got decode succeeded message");
				state = DecodeState.SUCCESS;
				Bundle bundle = message.getData();
				Bitmap barcode =
						bundle == null ? null : (Bitmap) bundle.getParcelable("barcode_bitmap");
				handleDecodeSuccess((Result) message.obj, barcode);
			} else if (message.what == R.id.decode_failed) {// We're decoding as fast as possible, so when one decode fails,
				// start another.
				boolean refocus = state != DecodeState.PREVIEW;
				state = DecodeState.PREVIEW;
				// A failure while already in PREVIEW keeps the running autofocus loop. Arriving
				// from SUCCESS or DONE, for example through sendScanFailed after a rejected scan,
				// the loop has stopped and is started again.
				if (refocus) {
					CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
				}
				// Requests the next frame for the decode thread, so live scanning continues until
				// a result arrives.
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			} else if (message.what == R.id.return_scan_result) {
				Log.d(TAG, "Got return scan result message");
				setResult(Activity.RESULT_OK, (Intent) message.obj);
				finish();
			} else if (message.what == R.id.launch_product_query) {
				Log.d(TAG, "Got product query message");
				String url = (String) message.obj;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		if (ContextHook.getInstance() != null) {
			ContextHook.getInstance().attach(this);
		}
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Called when a barcode has been decoded from the camera preview.
	 *
	 * @param rawResult The contents of the barcode.
	 * @param barcode   A bitmap of the decoded camera data, may be null.
	 */
	public void handleDecodeSuccess(Result rawResult, Bitmap barcode) {
		// Feedback comes before the text check, so even an empty result beeps and vibrates.
		playBeepAndVibrate();
		String result = rawResult.getText();
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
			// Posting decode_failed returns the handler to PREVIEW and requests a new frame, which
			// resumes the live scan.
			sendScanFailed();
		} else {
			handleScannedUri(result);
		}
	}

	@Override
	public int getBrandingColor() {
		return ThemeManager.getInstance().getBrandingColor();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 100 with RESULT_OK decodes the image behind the returned Uri off the
			// main thread. Any other result code for 100 is ignored.
			case 100: {
				if (resultCode == RESULT_OK) {
					// The Uri is turned into a file path because decodeImageFile reads from a
					// path.
					final Uri fileUri = data.getData();
					String imagePath = FilePathUtils.getPath(this, fileUri);

					decodeTask = new AsyncTask<String, Void, Result>() {
						private ProgressDialog progressDialog;

						@Override
						protected Result doInBackground(String... params) {
							// A missing path argument yields null, which onPostExecute treats as a
							// failed scan.
							if (params == null || params.length <= 0) {
								return null;
							}

							return decodeImageFile(params[0]);
						}

						@Override
						protected void onPostExecute(Result scanResult) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							// A decoded image finishes directly with its raw text and skips the
							// link checks that handleScannedUri applies to camera scans.
							if (scanResult != null) {
								Intent intent = new Intent();
								intent.putExtra("result", scanResult.getText());
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								// A failure resumes the live camera scan, the same way
								// sendScanFailed does.
								Message message = decodeHandler.obtainMessage();
								message.what = R.id.decode_failed;
								message.obj = "Scan failed!";
								decodeHandler.sendMessage(message);
							}
						}

						@Override
						protected void onPreExecute() {
							// Non-cancelable progress dialog, shown on the main thread until
							// onPostExecute dismisses it.
							progressDialog = new ProgressDialog(QRScanActivity.this);
							progressDialog.setMessage("正在扫描...");
							progressDialog.setCancelable(false);
							progressDialog.show();
						}
					};
					decodeTask.execute(imagePath);
				}
			}
			break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_qr_scanner);
		// Called here, before onResume and the surface callbacks make any CameraManager.get() call.
		CameraManager.init(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_content);
		viewfinderView.setListener(this);

		surfaceView = (SurfaceView) findViewById(R.id.scanner_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		initToolbar();

		// Created here so it exists before onResume or surfaceCreated can reach initCamera.
		decodeHandler = new DecodeHandler();
	}

	/**
	 * Decodes a QR code from the image file at the given path.
	 *
	 * @param imagePath path of the image file
	 * @return the decoded result, or null if nothing could be decoded
	 */
	private Result decodeImageFile(String imagePath) {
		// A null or empty path leaves nothing to decode.
		if (TextUtils.isEmpty(imagePath)) {
			return null;
		}
		Hashtable<DecodeHintType, Object> decodeHints = new Hashtable<DecodeHintType, Object>();
		decodeHints.put(DecodeHintType.CHARACTER_SET, "UTF8");

		// 解码的参数
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // 先获取原大小
		// With inJustDecodeBounds set, only the dimensions are filled into options, and the
		// returned bitmap is null.
		lastBitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false; // 获取新的大小
		// Scales the height toward about 200 pixels. A 1000-pixel-tall image gives 5, while an
		// image under 200 pixels tall truncates to 0 and is raised to 1.
		int sampleSize = (int) (options.outHeight / (float) 200);
		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		options.inSampleSize = sampleSize;
		lastBitmap = BitmapFactory.decodeFile(imagePath, options);
		// A file that cannot be decoded as an image gives null here.
		if (lastBitmap == null) {
			return null;
		}
		BitmapLuminanceSource source = new BitmapLuminanceSource(lastBitmap);

		// HybridBinarizer turns the luminance data into the black-and-white matrix that
		// QRCodeReader reads.
		BinaryBitmap bitmap1 = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
		QRCodeReader reader = new QRCodeReader();
		try {
			// Only QR codes are read, with UTF8 as the character set hint.
			Result result = reader.decode(bitmap1, decodeHints);
			return result;
		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (ChecksumException e) {
			e.printStackTrace();
		} catch (FormatException e) {
			e.printStackTrace();
		}
		// Not-found, checksum and format failures are logged above and all end here with null.
		return null;
	}

	private void sendScanFailed() {
		Message message = decodeHandler.obtainMessage();
		message.what = R.id.decode_failed;
		message.obj = "Scan failed!";
		decodeHandler.sendMessage(message);
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();

		if (decodeTask != null) {
			// Cancelling keeps onPostExecute from running against a destroyed activity.
			decodeTask.cancel(true);
			decodeTask = null;
		}

		// Recycled only when the last image decode left a live bitmap.
		if (lastBitmap != null && !lastBitmap.isRecycled()) {
			lastBitmap.recycle();
			lastBitmap = null;
		}
		if (beepPlayer != null) {
			beepPlayer.release();
			beepPlayer = null;
		}
		ProgressHud.dismiss(this);
		super.onDestroy();
	}

	/**
	 * The click does not finish the activity. It posts decode_failed, so closing a rejection
	 * dialog resumes camera scanning.
	 */
	final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendScanFailed();
		}
	};


	/**
	 * Makes the toolbar the action bar. Its navigation button closes the scanner, and the close
	 * and overflow icons are tinted with the theme's icon filter.
	 */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		// mutate gives this drawable its own state, so the color filter does not tint other users
		// of the same resource.
		Drawable drawable = getResources().getDrawable(com.belrazo.mepsdk.R.drawable.ic_close).mutate();
		drawable.setColorFilter(ThemeManager.getInstance().getIconColorFilter());
		toolbar.setNavigationIcon(drawable);

		toolbar.setTitleTextColor(ThemeManager.getInstance().getTitleTextColor());
		Drawable overflow = toolbar.getOverflowIcon();
		if (overflow != null) {
			overflow.setColorFilter(ThemeManager.getInstance().getIconColorFilter());
		}
	}

	private void handleScannedUri(String resultString) {
		// Without a network, no link can be checked. The no-internet dialog is shown, and its
		// button resumes scanning.
		if (!AppUtils.isNetworkConnected(this)) {
			AppUtils.showNoInternetDialog(this, finishListener);
			return;
		}

		Uri uri = Uri.parse(resultString);

		// Only https group-join links go on. Any other text gets the invalid-link alert.
		if ("https".equalsIgnoreCase(uri.getScheme()) && GroupJoinHandler.isGroupJoinLink(uri)) {

			// handle group link
			if (!DomainUtils.isKnownDomain(uri)) {
				// Domains not generally known are looked up through LinkCheckCallback only when
				// site names are enabled and the domain belongs to the site. Known domains go
				// straight to resolveUri.
				if (AppUtils.isSiteNameEnabled(this) && DomainUtils.isKnownDomainForSite(this, uri)) {
					ChatProvider.resolve(uri, new LinkCheckCallback(this, uri));
				} else {
					GroupJoinHandler.showInvalidLinkAlert(this, finishListener);
				}
			} else {
				resolveUri(uri);
			}

		} else {
			GroupJoinHandler.showInvalidLinkAlert(this, finishListener);
		}
	}

	final void resolveUri(Uri uri) {
		final Uri sharedUri = uri;
		// handle group link
		final Activity activity = this;
		// Outcome callbacks either return a result and finish, or show a dialog whose
		// finishListener resumes scanning. showProgress and hideProgress only toggle the progress
		// HUD.
		GroupJoinHandler handler = new GroupJoinHandler(uri, new GroupJoinHandler.JoinView() {

			@Override
			public void onLinkAuthRequired(Uri uri) {
				// Returns the Uri passed to this callback, not sharedUri, which the other success
				// callbacks return.
				returnScanResult(uri.toString());
			}

			@Override
			public void onFinish() {
				returnScanResult(sharedUri.toString());
			}

			@Override
			public void onError() {
				GroupJoinHandler.showNotRecognizedDialog(activity, finishListener);
			}

			@Override
			public void onNoNetwork() {
				AppUtils.showNoInternetDialog(activity, finishListener);
			}

			@Override
			public void onInviteTokenUnresolved(String token) {
				returnScanResult(sharedUri.toString());
			}

			@Override
			public void onInvalidLink() {
				GroupJoinHandler.showNotRecognizedDialog(activity, finishListener);
			}

			@Override
			public void onNotConnected() {
				GroupJoinHandler.showNotRecognizedDialog(activity, finishListener);
			}

			@Override
			public void hideProgress() {
				ProgressHud.dismiss2();
			}

			@Override
			public void onMemberFound(String binderName, OrgUser orgUser) {
				returnScanResult(sharedUri.toString());
			}

			@Override
			public void showProgress() {
				ProgressHud.show(activity);
			}
		});
		handler.handle();
	}

	private void returnScanResult(String result) {
		// Records activity on the inactivity timer before finishing. Callers read the text from
		// the "result" extra, the same key the image-file path uses.
		inactivityTimer.onActivity();
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode thread stops and its queued results are dropped before CameraManager.get().closeDriver() runs.
		if (decodeHandler != null) {
			decodeHandler.quitSynchronously();
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up the camera preview surface.
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// After a pause the surface may still exist and no surfaceCreated will follow, so the
		// camera is opened here. Otherwise surfaceCreated opens it.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Cleared on every resume and passed unchanged to DecodeThread through initCamera.
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		// check to see if sound should be played
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is off in silent or vibrate ringer mode, while vibration stays on in every
		// mode.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeep();
		vibrate = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag stops a repeated callback from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for surfaceCreated instead of using a destroyed
		// surface.
		hasSurface = false;
	}

	private void initBeep() {
		// The player is built once and kept across resumes until onDestroy releases it. While
		// playBeep is false, no player is created.
		if (playBeep && beepPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				// Plays at a tenth of full volume on the music stream, which the volume keys
				// control on this screen.
				beepPlayer.setVolume(0.10f, 0.10f);
				beepPlayer.prepare();
			} catch (IOException e) {
				beepPlayer.release();
				beepPlayer = null;
			} finally {
				IOUtils.closeQuietly(file);
			}
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start begins at the beginning of the beep.
			mediaPlayer.seekTo(0);
		}
	};

	private void playBeepAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 milliseconds.
			vibrator.vibrate(200);
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// Camera open errors are only logged, and startDecoding still runs afterwards.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		decodeHandler.startDecoding(decodeFormats, characterSet);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here, so every selection goes to the superclass.
		switch (item.getItemId()) {
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by the account-switch callbacks after a switch or a failed switch. An open dashboard
	 * is passed to MepClientInternal.showWindow and an open profile screen is recreated. Screens
	 * that are not open are skipped.
	 */
	final void refreshActivities() {
		// Dashboard screen, if it is open
		Activity activity = ActivityTracker.getInstance().findActivity(DashboardActivity.class);
		if (activity != null) {
			MepClientInternal.showWindow(activity);
		}
		// Re-create the profile screen, if it is open
		activity = ActivityTracker.getInstance().findActivity(ProfileDetailsActivity.class);
		if (activity != null) {
			activity.recreate();
		}
	}
}
