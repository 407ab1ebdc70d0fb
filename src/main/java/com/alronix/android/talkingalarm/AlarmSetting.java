/*
 * Edits one stored alarm, picked by the "id" intent extra. onCreate copies that database row into
 * the member fields, shows them in the widgets and then wires listeners and dialogs that write
 * changes back into the same fields. Nothing reaches AlarmSettingDb until Save. Save replaces the
 * row with the alarm enabled, cancels any snooze when snooze is off, reschedules the alarm when
 * mTimeUpdated is set, and closes the screen. Delete removes the row and cancels the alarm, snooze
 * and snooze notification after a confirmation, and choosing a sound may first ask for storage
 * read permission before the system ringtone picker opens.
 */
package com.alronix.android.talkingalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

public class AlarmSetting extends Activity {

	/**
	 * Request code for the ringtone picker; onActivityResult only acts on results that carry it.
	 */
	private static final int RINGTONE_PICKER = 10001;
	/**
	 * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

	/**
	 * Key of the row being edited; it defaults to 0 when the intent has no "id" extra.
	 */
	private int mId = 0;
	private boolean mEnable = false;
	/**
	 * Alarm time encoded as hour * 100 + minute, so 07:30 is stored as 730.
	 */
	private int mTime = -1;
	/**
	 * When true, Save cancels and schedules the alarm again with the current mTime.
	 */
	private boolean mTimeUpdated = false;
	/**
	 * One flag per weekday, from index 0 for Monday to index 6 for Sunday, as the day toggle
	 * listener maps them.
	 */
	private boolean[] mDay = new boolean[7];
	/**
	 * Scratch copy of mDay that the multi-choice day dialog edits, so Cancel leaves mDay
	 * unchanged.
	 */
	private boolean[] mTmpSettingDay = new boolean[7];
	private String mLabel = null;
	/**
	 * Ringtone URI kept as a string; null means no sound has been stored or picked.
	 */
	private String mSound = null;
	private int mSoundVolume = -1;
	private int mSoundInMannerMode = -1;
	private boolean mVibration = false;
	private boolean mSnooze = false;
	private int mSnoozeDuration = -1;
	private int mTalkingInterval = -1;
	private AlarmSettingDb mDb;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the row must be loaded into the fields before refreshSettingData
		// reads them. Listeners are attached only after the widgets hold their initial values.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alarm_setting);
		AlarmCommonDefs.setStatusBarColor(this, getWindow());

		FrameLayout adContainerView = findViewById(R.id.ad_view_container);
		AlarmCommonDefs.loadAdBanner(adContainerView, this, this);

		setupInitialSettingData();

		refreshSettingData();

		setupSettingMenu();
		setupBottomButton();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("alronix", "onRequestPermissionsResult:"+requestCode);

		// Only the storage request is handled. An empty grantResults array, as when the prompt is
		// dismissed, falls through to the explanation dialog.
		switch(requestCode) {
			case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
				if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
					showSoundDialog();
				} else {
					// Permit the permission or the selection will not succeed.
					showPermissionMsgDialog();
				}
				return;
		}
	}

	/**
	 * Explains why the permission is needed; OK only closes the dialog, and the user must tap the
	 * sound row again to retry.
	 */
	private void showPermissionMsgDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.please_permit))
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}


	private void setupInitialSettingData() {
		mDb = new AlarmSettingDb(getApplicationContext());

		Intent intent = getIntent();
		// The cursor is read by column index, with booleans stored as ints and compared to
		// DB_BOOLEAN_TRUE, and the day column is stored as one int that getDayValue expands to
		// seven flags. Once the cursor is closed, the fields are the only copy the screen edits.
		mId = intent.getIntExtra("id", 0);

		Cursor cursor = mDb.query(mId);

		mEnable = (cursor.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == AlarmSettingDb.DB_BOOLEAN_TRUE);
		mTime = cursor.getInt(AlarmSettingDb.DB_INDEX_TIME);
		mDay = AlarmSettingDb.getDayValue(cursor.getInt(AlarmSettingDb.DB_INDEX_DAY));
		mLabel = cursor.getString(AlarmSettingDb.DB_INDEX_LABEL);
		mSound = cursor.getString(AlarmSettingDb.DB_INDEX_SOUND);
		mSoundVolume = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
		mSoundInMannerMode = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE);
		mVibration = (cursor.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == AlarmSettingDb.DB_BOOLEAN_TRUE);
		mSnooze = (cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == AlarmSettingDb.DB_BOOLEAN_TRUE);
		mSnoozeDuration = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
		mTalkingInterval = cursor.getInt(AlarmSettingDb.DB_INDEX_TALKING_INTERVAL);
		cursor.close();
	}

	private void refreshSettingData() {
		// Pushes every loaded field into its widget. Most setters also store the value back into
		// the matching field, so later edits should go through the same setters to keep the field
		// and the display in step.
		setTimeText(AlarmSettingDb.getHour(mTime), AlarmSettingDb.getMin(mTime));
		setDayText(mDay);
		setLabelText(mLabel);
		setSoundText(mSound);
		setSoundVolume(mSoundVolume);
		setCheckBoxes(mSoundInMannerMode, mVibration, mSnooze);
		setSnoozeDurationText(mSnoozeDuration);
		setTalkingIntervalText(mTalkingInterval);
	}


	private void setupSettingMenu() {
		TimePicker time = findViewById(R.id.setting_time_picker);
		LinearLayout day = findViewById(R.id.setting_day_container);

		TableRow labelRow = findViewById(R.id.setting_label_row);
		TableRow talkingIntervalRow = findViewById(R.id.setting_talking_interval_row);
		TableRow soundRow = findViewById(R.id.setting_sound_row);
		TableRow vibrationRow = findViewById(R.id.setting_vibration_row);
		TableRow snoozeDurationRow = findViewById(R.id.setting_snooze_duration_row);

		ToggleButton vibrationToggleButton
				= findViewById(R.id.setting_vibration_toggleButton);

		final SeekBar soundVolume = findViewById(R.id.setting_sound_volume_seekbar);

		// The picker is set before its listener is attached, so the initial values do not count as
		// a user change.
		time.setIs24HourView(true);
		time.setCurrentHour(AlarmSettingDb.getHour(mTime));
		time.setCurrentMinute(AlarmSettingDb.getMin(mTime));
		time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				setTimeText(hourOfDay, minute);
				// Same encoding as setTimeText: 23:05 becomes 2305.
				mTime = hourOfDay * 100 + minute;
				mTimeUpdated = true;
			}
		});

		// Takes the first seven children of the day container as the weekday toggles. Each is
		// checked from mDay before its listener is attached, so the initial state fires nothing.
		for (int i = 0; i < 7; i++) {
			ToggleButton setDay = (ToggleButton)day.getChildAt(i);
			setDay.setChecked(mDay[i]);
			setDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Picks the mDay slot by the button's view id rather than by child position,
					// so the mapping does not depend on the order of the layout.
					switch (buttonView.getId()) {
						case R.id.setting_day_mon: mDay[0] = isChecked;
							break;
						case R.id.setting_day_tue: mDay[1] = isChecked;
							break;
						case R.id.setting_day_wed: mDay[2] = isChecked;
							break;
						case R.id.setting_day_thu: mDay[3] = isChecked;
							break;
						case R.id.setting_day_fri: mDay[4] = isChecked;
							break;
						case R.id.setting_day_sat: mDay[5] = isChecked;
							break;
						case R.id.setting_day_sun: mDay[6] = isChecked;
							break;
						default:
							break;
					}
				}
			});
		}

		labelRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLabelDialog();
			}
		});

		talkingIntervalRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTalkingIntervalDialog();
			}
		});

		soundRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				soundRowSelected();
			}
		});
		
		vibrationRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reverseVibrationCheckbox();
			}
		});
		
		snoozeDurationRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSnoozeDurationDialog();
			}
		});
		
		vibrationToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mVibration = isChecked;
			}
		});

		// Shows the stored volume; every later change of progress, whether from the user or not,
		// is copied into mSoundVolume.
		soundVolume.setProgress(mSoundVolume);
		soundVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mSoundVolume = seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void reverseVibrationCheckbox() {
		ToggleButton vibrationToggleButton
				= findViewById(R.id.setting_vibration_toggleButton);
		// Tapping the row flips the toggle and stores the new state in mVibration at once. The
		// toggle's own listener then writes the same value again.
		vibrationToggleButton.setChecked(mVibration = !vibrationToggleButton.isChecked());
	}

	private void setupBottomButton() {
		Button saveButton = findViewById(R.id.setting_save);
		Button backButton = findViewById(R.id.setting_back);
		Button deleteButton = findViewById(R.id.setting_delete);
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving always enables the alarm. The row is written first, with mDay packed back
				// into one int, and then snooze and scheduling are adjusted.
				mEnable = true;
				mDb.replace(mEnable, mId, mTime, AlarmSettingDb.getDayValue(mDay), mLabel, mSound, mSoundVolume, mSoundInMannerMode, mVibration, mSnooze, mSnoozeDuration, mTalkingInterval);
				updateSnooze();
				if(mTimeUpdated){
					resetAlarm();
				}
				finish();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteConfirmation();
			}
		});
	}

	private void soundRowSelected() {
		// AlarmCommonDefs decides whether the permission is already held. If it is not, the
		// request result arrives in onRequestPermissionsResult, which opens the picker only when
		// it is granted.
		if (AlarmCommonDefs.isDangerousPermissionGranted(this)) {
			showSoundDialog();
		} else {
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Turning snooze off cancels any pending snooze for this alarm. Turning it on schedules
	 * nothing here.
	 */
	private void updateSnooze() {
		if(!mSnooze) {
			cancelSnooze(mId);
		}
	}

	/**
	 * Cancels before setting, so a changed time replaces the old schedule rather than adding a
	 * second one.
	 */
	private void resetAlarm() {
		cancelAlarm(mId);
		setAlarm(mId);
	}

	private void deleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.confirmation);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Once confirmed, the row is deleted, the alarm, snooze and snooze notification
				// are cancelled, and the screen closes. Cancel changes nothing.
				dialog.dismiss();
				mDb.delete(mId);
				cancelAlarm(mId);
				cancelSnooze(mId);
				cancelSnoozeNotification(mId);
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void cancelSnoozeNotification(int alarmId) {
		AlarmCommonDefs.cancelSnoozeNotification(this, mDb, alarmId);
	}

	/**
	 * Uses mTime and mId rather than the alarmId parameter; every caller here passes mId, so the
	 * two agree.
	 */
	private void setAlarm(int alarmId) {
		AlarmCommonDefs.setAlarm(this, mTime, mId);
	}

	private void cancelAlarm(int alarmId) {
		AlarmCommonDefs.cancelAlarm(this, mId);
	}

	private void cancelSnooze(int alarmId) {
		AlarmCommonDefs.cancelSnooze(this, mId);
	}


	/**
	 * Also stores the time in mTime and raises mTimeUpdated. Any call, including the initial one
	 * from refreshSettingData, therefore makes Save reschedule the alarm.
	 */
	private void setTimeText(int hourOfDay, int minute) {
		TimePicker time = findViewById(R.id.setting_time_picker);
		mTime = hourOfDay * 100 + minute;
		mTimeUpdated = true;
		time.setCurrentHour(hourOfDay);
		time.setCurrentMinute(minute);
	}

	private void showDayDialog() {
		String[] item = getResources().getStringArray(R.array.setting_day_of_the_week);
		// Edits go to mTmpSettingDay and are copied into mDay and shown only on OK; Cancel
		// discards them.
		for (int i = 0; i < 7; i++) {
			mTmpSettingDay[i] = mDay[i];
		}
		new AlertDialog.Builder(this)
		.setMultiChoiceItems(item, mDay, new DialogInterface.OnMultiChoiceClickListener() {  
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {  
            	mTmpSettingDay[which] = isChecked;
            }  
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < 7; i++) {
					mDay[i] = mTmpSettingDay[i];
					setDayText(mDay);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	private void setDayText(boolean[] day)
	{
		// AlarmCommonDefs applies the seven flags to the toggles in the day container.
		LinearLayout dayContainer = findViewById(R.id.setting_day_container);
		AlarmCommonDefs.setDayStatus(dayContainer, day);
	}


	private void showLabelDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View labelDialogView = factory.inflate(R.layout.alarm_label_dialog,
								findViewById(R.id.dialog_root));
		final EditText editText = labelDialogView.findViewById(R.id.setting_label_editText);
		editText.setText(mLabel);
		new AlertDialog.Builder(this)
		.setTitle(R.string.label)
		.setView(labelDialogView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK copies the typed text into mLabel and the row. Cancel leaves both as they
				// were.
				mLabel = editText.getText().toString();
				if(mLabel == null) {
					mLabel = "";
				}
				setLabelText(mLabel);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create()
		.show();
	}

	private void setSoundVolume(int volume) {
		SeekBar soundVolumeSeekBar = findViewById(R.id.setting_sound_volume_seekbar);
		soundVolumeSeekBar.setProgress(volume);
	}

	private void showTalkingIntervalDialog() {
		String[] item = getResources().getStringArray(R.array.setting_talking_interval_items);
		// The current interval is mapped to its list index for preselection. The first tap turns
		// the index back into a value, stores and shows it, and closes the dialog, so there is no
		// OK button.
		new AlertDialog.Builder(this)
		.setSingleChoiceItems(item, AlarmSettingDb.getTalkingIntervalIndex(mTalkingInterval), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setTalkingIntervalText(AlarmSettingDb.getTalkingInterval(which));
				dialog.dismiss();
			}
		}).show();
	}

	private void showSnoozeDurationDialog() {
		String[] item = getResources().getStringArray(R.array.setting_snooze_duration_items);
		// Works like the talking interval dialog: the index comes from the current duration, and
		// one tap stores, shows and closes.
		new AlertDialog.Builder(this)
		.setSingleChoiceItems(item, AlarmSettingDb.getSnoozeDurationIndex(mSnoozeDuration), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setSnoozeDurationText(AlarmSettingDb.getSnoozeDuration(which));
				dialog.dismiss();
			}
		}).show();
	}

	private void setTalkingIntervalText(int talkingInterval) {
		String[] item = getResources().getStringArray(R.array.setting_talking_interval_items);
		mTalkingInterval = talkingInterval;
		TextView text = findViewById(R.id.setting_talking_interval_val);
		String val = null;
		// A negative interval shows the first list entry. Below 60 it is shown in seconds, so 45
		// gives "45" plus the second unit. Otherwise it is shown in whole minutes, so 150 / 60
		// gives "2" plus the minute unit.
		if(mTalkingInterval < 0) {
			val = item[0];
		} else if(mTalkingInterval < 60) {
			String unit = getString(R.string.setting_second);
			val = Integer.toString(mTalkingInterval) + " " + unit;
		} else {
			String unit = getString(R.string.setting_minute);
			val = Integer.toString(mTalkingInterval/60) + " " + unit;
		}
		text.setText(val);
	}

	private void setSnoozeDurationText(int snoozeDuration) {
		// The duration is stored and shown as whole minutes; 5 gives "5" followed by the minute
		// unit.
		mSnoozeDuration = snoozeDuration;
		TextView text = findViewById(R.id.setting_snooze_duration_val);
		String unit = getString(R.string.setting_minute);
		String val = Integer.toString(mSnoozeDuration) + " " + unit;
		text.setText(val);
	}


	private void showSoundDialog() {
		// Opens the system picker limited to alarm sounds with no silent entry. The current sound
		// is preselected, or the default from RingtoneManager when none is stored.
		Intent ringtone_picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		ringtone_picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.setting_sound));
		ringtone_picker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		ringtone_picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

		Uri existingUri;
		if (mSound != null) {
			existingUri = Uri.parse(mSound);
		} else {
			existingUri = null;
		}
		if (existingUri != null) {
			ringtone_picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
		} else {
			ringtone_picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
								RingtoneManager.getValidRingtoneUri(getApplicationContext()));
		}
		startActivityForResult(ringtone_picker, RINGTONE_PICKER);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the ringtone picker is used. The picked URI updates the title on
		// screen and mSound, and it is not saved until Save.
		if (resultCode == RESULT_OK && requestCode == RINGTONE_PICKER){
			Uri uri = (Uri) data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), uri);
			TextView text = findViewById(R.id.setting_sound_val);
			text.setText(rt.getTitle(getApplicationContext()));
			mSound = uri.toString();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	

	private void setLabelText(String label) {
		// A null label leaves the row's current text as it is; an empty one clears it.
		if(label != null){
			TextView text = findViewById(R.id.setting_label_val);
			text.setText(label);
		}
	}


	/**
	 * A null sound leaves the row's text as it is. A stored URI for which no Ringtone can be
	 * resolved ends the screen through noRingtoneFinish.
	 */
	private void setSoundText(String sound) {
		if(sound != null){
			Uri uri = Uri.parse(sound);
			if(uri != null){
				Ringtone rt = RingtoneManager.getRingtone(getApplicationContext(), uri);
				if(rt == null) {
					noRingtoneFinish();
				} else {
					TextView text = findViewById(R.id.setting_sound_val);
					text.setText(rt.getTitle(getApplicationContext()));
				}
			}
		}
	}


	private void noRingtoneFinish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.toast_no_ringtone))
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishAlarmSetting();
					}
				});
		// The dialog cannot be dismissed by back or an outside tap, so OK, which closes the screen
		// without saving, is the only way out.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void finishAlarmSetting() {
		finish();
	}


	private void setCheckBoxes(int mannerMode, boolean vibration, boolean snooze) {
		// Only the vibration toggle is set from these values.
		ToggleButton vibrationToggleButton = findViewById(R.id.setting_vibration_toggleButton);
		vibrationToggleButton.setChecked(vibration);
	}	
}
