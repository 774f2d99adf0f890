/*
 * Shows one logged call, found by the id in the launching intent, and plays back its recording.
 * onCreate reads the log row through DataHelper, fills the number, date, type, contact, time,
 * duration and file-size views, and shows the recording section only when the recorded file exists
 * and is non-empty. It then prepares the MediaPlayer on that path. The play/pause button, the
 * completion callback and the seek bar share the player, the isPaused flag and a Handler-posted
 * progressUpdater that refreshes the labels and seek bar. onDestroy releases the player and drops
 * pending updates.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.database.DataHelper;
import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CallDeatialsActivity extends Activity implements
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	private MediaPlayer player;
	private CallDurationFormatter formatter;
	private SeekBar seekBar;
	private TextView positionText;
	private TextView durationText;
	private ImageButton playButton;
	private ImageView contactImage;
	private TextView contactNameView;
	private TextView numberText;
	private TextView dateText;
	private TextView typeText;
	private TextView durationLabel;
	private TextView timeText;
	private TextView sizeText;
	private LinearLayout recordingLayout;
	/**
	 * Created with the thread that builds the activity, so progressUpdater runs on the UI thread
	 * and can touch the views.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only by the pause branch of the play/pause button; starting, resuming and onCompletion
	 * clear it, so after playback ends the next tap takes the fresh-start branch.
	 */
	private boolean isPaused = false;
	/**
	 * Filled from the "rfilepath" column in onCreate; it stays empty if the row cannot be read.
	 */
	String recordingPath = "";
	/**
	 * Stays 0 when the intent carries no "call_details_id" extra.
	 */
	private long callId = 0;

	/**
	 * Converts the playback position to a 0..100 seek bar value from whole seconds: 30 500 ms of
	 * 120 900 ms gives 30 / 120 * 100 = 25.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (player != null) {

				long totalDuration = player.getDuration();
				long currentDuration = player.getCurrentPosition();
				durationText.setText(formatter.formatTime(totalDuration) + " m");
				positionText.setText(formatter.formatTime(currentDuration));
				Double per = Double.valueOf((int) (currentDuration / 1000))
						/ (int) (totalDuration / 1000) * 100;
				int percent = per.intValue();
				seekBar.setProgress(percent);
				// Re-posts only while playing, so a single post after a pause refreshes the labels
				// once and then stops.
				if (player.isPlaying()) {
					handler.postDelayed(this, 100);
				}
			}
		}
	};

	/**
	 * Asks before deleting; the negative button removes the recorded file, then the log entry,
	 * then closes the screen, while the positive button has no listener and only dismisses.
	 */
	final void confirmDelete(final long id) {
		AlertDialog alert = new AlertDialog.Builder(CallDeatialsActivity.this).setMessage(getString(2131624135))
				.setNegativeButton(2131624573,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String filePath = DataHelper.getInstance(CallDeatialsActivity.this)
										.getFilePath(id);
								try {
									File file = new File(filePath);
									file.delete();
								} catch (Exception e) {
									Log.v("Jorin", "File Delete Error: " + e.getMessage());
								}
								// Runs even when the file delete threw, because that exception is
								// only logged.
								DataHelper.getInstance(CallDeatialsActivity.this).deleteLogEntries(
										String.valueOf(id));
								finish();
							}
						}).setPositiveButton(2131624350, null).create();
		alert.show();
	}

	/**
	 * The first refresh happens 100 ms after the call, not at once.
	 */
	public void startProgressUpdates() {
		handler.postDelayed(progressUpdater, 100);
	}

	/**
	 * Dispatches on the clicked view's id; ids with no case are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_details_back:
			finish();
			break;
		case R.id.call_details_play_recording_btn:
			// Builds an untitled popup on a transparent background; each of its four listeners is
			// given the dialog so it can act on it.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(2131492903);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			Button shareBtn = (Button) dialog.findViewById(R.id.popup_share_vm);
			Button editBtn = (Button) dialog.findViewById(R.id.popup_edit_vm);
			Button deleteSelectedBtn = (Button) dialog.findViewById(R.id.popup_delete_selected_vm);
			Button cancelBtn = (Button) dialog.findViewById(R.id.popup_cancel_vm);

			shareBtn.setOnClickListener(new ShareRecordingListener(CallDeatialsActivity.this, callId, dialog));
			editBtn.setOnClickListener(new ActionOptionListener(CallDeatialsActivity.this, dialog));
			deleteSelectedBtn.setOnClickListener(new ExportRecordingListener(CallDeatialsActivity.this, dialog));
			cancelBtn.setOnClickListener(new CancelDialogListener(CallDeatialsActivity.this, dialog));

			dialog.show();
			break;
		case R.id.fabCall:
			// Sends the shown number as the "startcall" extra through LocalBroadcastManager, so
			// only receivers inside this app process see it.
			Intent callIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			callIntent.putExtra("startcall", numberText.getText().toString());
			LocalBroadcastManager.getInstance(CallDeatialsActivity.this)
					.sendBroadcast(callIntent);
			break;
		case R.id.call_details_play_recording_play_pause:
			// Three states: not playing and not paused starts from the beginning and resets the
			// bar to 0 of 100; paused resumes; playing pauses. Each path calls
			// startProgressUpdates so the labels catch up.
			if (player != null && !player.isPlaying() && !isPaused) {
				try {
					player.start();
					seekBar.setProgress(0);
					seekBar.setMax(100);
					startProgressUpdates();
				} catch (Exception e) {
					e.printStackTrace();
				}
				playButton.setImageResource(2131165942);
				isPaused = false;
			} else if (isPaused && player != null) {
				player.start();
				playButton.setImageResource(2131165942);
				isPaused = false;
				startProgressUpdates();
			} else if (!isPaused && player != null) {
				isPaused = true;
				player.pause();
				playButton.setImageResource(2131165965);
				startProgressUpdates();
			}
			break;
		case R.id.call_details_delete_recording_button:
			confirmDelete(callId);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the flag and the icon are reset; the seek bar keeps its last position.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		isPaused = false;
		playButton.setImageResource(2131165965);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492902);
		Date calldate = null;
		seekBar = (SeekBar) findViewById(R.id.call_details_seekbar);
		positionText = (TextView) findViewById(R.id.call_details_current_position_label);
		durationText = (TextView) findViewById(R.id.call_details_duration_text_label);
		playButton = (ImageButton) findViewById(R.id.call_details_play_recording_play_pause);
		// Configured here but only given a data source at the end of onCreate, after the row has
		// been read.
		player = new MediaPlayer();
		formatter = new CallDurationFormatter();
		seekBar.setOnSeekBarChangeListener(this);
		player.setOnCompletionListener(this);
		contactImage = ((ImageView) findViewById(R.id.contact_details_contact_picture));
		contactNameView = ((TextView) findViewById(R.id.contact_details_contact_name));
		numberText = ((TextView) findViewById(R.id.contact_details_numberLabel));
		dateText = ((TextView) findViewById(R.id.contact_details_dateText));
		durationLabel = ((TextView) findViewById(R.id.contact_details_duration_label));
		typeText = ((TextView) findViewById(R.id.contact_details_type));
		timeText = ((TextView) findViewById(R.id.time));
		sizeText = ((TextView) findViewById(R.id.call_details_recording_size_label));
		recordingLayout = (LinearLayout) findViewById(R.id.call_details_recording_layout);
		Intent i = this.getIntent();
		if ((i != null) && (i.hasExtra("call_details_id"))) {
			callId = i.getLongExtra("call_details_id", 0L);
		}
		String recordingNumber = "";
		String duration = null;
		// Every field shown below comes from this one row; the cursor is closed in the finally
		// block.
		Cursor cursor = DataHelper.getInstance(this).getLogById(callId);
		if (cursor == null) {
			Toast.makeText(this, "Call Details not found", Toast.LENGTH_LONG)
					.show();
			finish();
		}
		// Any exception while reading the row is printed, and the views not yet set keep their
		// layout defaults.
		try {
			cursor.moveToFirst();
			recordingNumber = cursor.getString(cursor.getColumnIndex("number"));
			duration = cursor.getString(cursor.getColumnIndex("duration"));
			int callType = cursor.getInt(cursor.getColumnIndex("type"));
			recordingPath = cursor.getString(cursor
					.getColumnIndex("rfilepath"));
			File file = new File(recordingPath);
			// Empty path hides the recording section; a missing or zero-length file also hides it;
			// otherwise it is shown.
			if (recordingPath.length() < 1) {
				recordingLayout.setVisibility(View.GONE);
			} else if ((!file.exists()) || (file.length() <= 0L)) {
				recordingLayout.setVisibility(View.GONE);
			} else {
				recordingLayout.setVisibility(View.VISIBLE);
			}

			// The weekday, month name, day and year string is compared with today's and with the
			// one for 86 400 000 ms (24 h) ago, so those two days get string resources instead of
			// the full date.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM dd, yyyy");
			String dateTime = sdf.format(new Date(cursor.getLong(cursor
					.getColumnIndex("date"))));
			if (dateTime.equals(sdf.format(new Date()))) {
				dateTime = getString(2131624547);
			} else if (dateTime.equals(sdf.format(new Date(System
					.currentTimeMillis() - 86400000L)))) {
				dateTime = getString(2131624574);
			}
			numberText.setText(recordingNumber);
			dateText.setText(dateTime);
			// Type column values: 1 answered, 0 dialed, 2 missed; any other value leaves the label
			// empty.
			if (callType == 1) {
				typeText.setText("Answered");
			} else if (callType == 0) {
				typeText.setText("Dialed");
			} else if (callType == 2) {
				typeText.setText("Missed");
			} else {
				typeText.setText("");
			}
			String phName = ContactUtils.getContactName(this, recordingNumber);

			if (phName != null && !phName.equals("")) {
				contactNameView.setText(phName);
			} else {
				contactNameView.setText(getString(2131624558));
			}

			Bitmap img = ContactUtils.getContactPhoto(this, recordingNumber);

			if (img == null) {
				contactImage.setImageResource(2131165961);
			} else {
				contactImage.setImageBitmap(img);
			}

			calldate = new Date(cursor.getLong(cursor.getColumnIndex("date")));
			SimpleDateFormat sdfDay = new SimpleDateFormat("HH:mm:ss");

			timeText.setText(sdfDay.format(calldate));
			// The duration column is parsed as milliseconds: "754000" is shown as 12:34.
			SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
			// A duration, not a time of day: keep the local offset out
			durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			durationLabel.setText(durationFormat.format(new Date(Long
					.parseLong(duration))));

			String size;

			// Chosen by size: 512 000 bytes gives "500 KB", 5 242 880 gives "5 MB", and 1 048 576
			// to 1 049 599 bytes, where the KB count is exactly 1024, shows the raw byte count.
			if (file.length() / 1024L < 1024L) {
				size = file.length() / 1024L + " KB";
			} else if (file.length() / 1024L > 1024L) {
				size = file.length() / 1048576L + " MB";
			} else {
				size = file.length() + " Bytes";
			}

			sizeText.setText(size);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Runs even when the recording section is hidden; if setDataSource or prepare throws, the
		// error is printed and the duration labels stay unset.
		try {

			player.reset();
			player.setDataSource(recordingPath);
			player.prepare();

			long totalDuration = player.getDuration();
			long currentDuration = player.getCurrentPosition();
			durationText.setText(formatter.formatTime(totalDuration) + " m");
			positionText.setText(formatter.formatTime(currentDuration));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		player.release();
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops refreshes while the thumb is dragged so the runnable cannot move it back.
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(progressUpdater);
		// Maps the bar percent to whole seconds before seeking: progress 25 of 120 900 ms gives
		// 0.25 * 120 = 30, so seekTo(30 000).
		int totalDuration = player.getDuration();
		int currentDuration = (int) (seekBar.getProgress() / 100.0
				* (totalDuration / 1000)) * 1000;
		player.seekTo(currentDuration);
		startProgressUpdates();
	}

}
