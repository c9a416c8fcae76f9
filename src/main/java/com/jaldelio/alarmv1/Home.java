package com.jaldelio.alarmv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valdevio.myphone.alarm.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class Home extends Activity implements SensorEventListener,
		View.OnClickListener {
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private boolean act = false;
	int reading = -1;
	boolean played = false;
	private int SIMPLE_NOTFICATION_ID;
	private NotificationManager mNotificationManager;
	private int notificationID = 100;
	private int numMessages = 0;
	Button button;
	private Handler h = new Handler();
	private int intNbrSec;
	final Context context = this;
	/**
	 * Runs 4000 ms after an arming click. It flips act to arm the alarm, stops MyService and
	 * re-enables the button. Setting reading to 0 makes the next sensor event capture the reference
	 * position.
	 */
	private Runnable activateRunnable = new Runnable() {
		public void run() {
			// alarm btn event
			reading = 0;
			button.setText("DESACTIVATE");
			tv1.setText("Press to desactivate");

			stopService(new Intent(Home.this, MyService.class));
			tCount.setText("");
			act = !act;
			button.setEnabled(true);
		}
	};
	/**
	 * Posted three times, at 1000, 2000 and 3000 ms. Each run shows intNbrSec and then decrements
	 * it, so the countdown reads 3, 2, 1 before activateRunnable fires.
	 */
	private Runnable countdownRunnable = new Runnable() {
		public void run() {
			tCount.setText("The Alarm will be Activated on :" + (intNbrSec--)
					+ "sec");
		}
	};
	TextView tCount;

	ImageButton imgBtnParams;
	float tx;
	float ty;
	float tz;
	TextView title;
	ImageView imgV;
	MediaPlayer mp;
	TextView tv;
	TextView tv1;
	TextView tv2;
	TableLayout tbl;
	RelativeLayout layout;
	ArrayWheelAdapter<Integer> digitAdapter;
	WheelView wheel1;
	WheelView wheel3;
	WheelView wheel2;

	/**
	 * On screen off, the listener is unregistered and registered again with the same sensor and
	 * rate.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mSensorManager.unregisterListener(Home.this);
				mSensorManager.registerListener(Home.this, mAccelerometer,
						SensorManager.SENSOR_DELAY_NORMAL);
			}

		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home1);

		imgV = (ImageView) findViewById(R.id.imageView1);
		tbl = (TableLayout) findViewById(R.id.table1);

		mp = MediaPlayer.create(getApplicationContext(), R.raw.test);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		button = (Button) findViewById(R.id.button1);
		tv1 = (TextView) findViewById(R.id.textView1);
		tCount = (TextView) findViewById(R.id.textCount);

		wheel1 = (WheelView) findViewById(R.id.wheelview1);
		wheel2 = (WheelView) findViewById(R.id.wheelview2);
		wheel3 = (WheelView) findViewById(R.id.wheelview3);
		final Integer[] digits = new Integer[10]; 
		for (int i=0; i<10; ++i) {
			digits[i] = i;
		}

		digitAdapter = new ArrayWheelAdapter<Integer>(this, digits);
		wheel1.setViewAdapter(digitAdapter);
		wheel2.setViewAdapter(digitAdapter);
		wheel3.setViewAdapter(digitAdapter);
		button.setOnClickListener(this);

		imgBtnParams = (ImageButton) findViewById(R.id.imageButton1);
		imgBtnParams.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, Params.class);
				startActivity(intent);
			}
		});

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		// 2. Instantiate a Notification
		int icon = R.drawable.ic_launcher; // Icon For Notification
		String title = "Dont Touch My Phone";
		CharSequence tickerText = title + " is Running...";

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		// 3. Define Notification's message and Intent

		Context context = getApplicationContext();
		CharSequence contentTitle = "Dont Touch My Phone";
		CharSequence contentText = title + " is Running...";
		// Need to Notification Page
		Intent notificationIntent = new Intent(this, Home.class);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		final int NOTIFICATION_ID = 1;

		// 4. Make Notification
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		
		mNotificationManager.notify(NOTIFICATION_ID, notification);

		LinearLayout lyout = (LinearLayout) findViewById(R.id.layout1);
		// The code table starts detached; addPass attaches it while armed.
		lyout.removeView(tbl);
	}

	boolean nextRed = true;

	@Override
	public void onClick(View src) {
		// act stays false until activateRunnable runs, so in the countdown only the disabled button
		// stops another arming click.
		if (!act) {
			intNbrSec = 3;
			button.setEnabled(false);

			h.postDelayed(countdownRunnable, 1000);
			h.postDelayed(countdownRunnable, 2000);
			h.postDelayed(countdownRunnable, 3000);
			h.postDelayed(activateRunnable, 4000);
			// The code panel is shown only when a code is stored; a missing or empty file reads as
			// "".
			if (!readFromFile().equals(""))
				addPass();

			imgBtnParams.setEnabled(false);
		} else {
			// The code is the three wheel digits joined in the order wheelview1, wheelview2,
			// wheelview3; for example, 4, 0, 7 gives "407".
			String pass = String.valueOf(wheel1.getCurrentItem())
					+ String.valueOf(wheel2.getCurrentItem())
					+ String.valueOf(wheel3.getCurrentItem());

			// When no code is stored, any click disarms.
			if (pass.equals(readFromFile()) || readFromFile().equals("")) {
				button.setText("ACTIVATE");
				tv1.setText("Press to activate");
				reading = 0;
				played = false;
				nextRed = true;
				LinearLayout lyout = (LinearLayout) findViewById(R.id.layout1);
				lyout.setBackgroundColor(Color.WHITE);
				startService(new Intent(this, MyService.class));

				act = !act;
				wheel1.setCurrentItem(0);
				wheel3.setCurrentItem(0);
				wheel2.setCurrentItem(0);
				if (!readFromFile().equals(""))
					deletePass();

				imgBtnParams.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (act) {

			// reading is 0 only for the first one after arming or disarming. That reading becomes
			// the reference tx, ty, tz, and reading is set to 1 below.
			if (reading == 0) {
				tx = event.values[0];
				ty = event.values[1];
				tz = event.values[2];

			}

			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];
			// Triggers when any axis moves by 1 or more from the reference; for example, tx 0.2
			// and x 1.3 differ by 1.1. Once played is true, every later event keeps the alarm
			// going, even if the phone is back in place, until a correct code disarms it.
			if ((tx - x >= 1 || tx - x <= -1) || (ty - y >= 1 || ty - y <= -1)
					|| (tz - z >= 1 || tz - z <= -1) || played) { 
				mp.start();
				played = true;
				LinearLayout lyout = (LinearLayout) findViewById(R.id.layout1);
				// nextRed flips on every triggering event, so the background alternates red and
				// blue.
				if (nextRed)
					lyout.setBackgroundColor(Color.RED);
				else
					lyout.setBackgroundColor(Color.BLUE);
				nextRed = !nextRed;
			}

			reading = 1;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		// The listener is registered again after pausing, so readings keep arriving while the
		// activity is in the background; onDestroy releases it.
		super.onPause();
		mSensorManager.unregisterListener(this);
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSensorManager.unregisterListener(this);
		unregisterReceiver(mReceiver);
		mp.release();
	}

	@Override
	public void onBackPressed() {
		// While armed with a stored code, only the code disarms: Back is ignored.
		if (act && !readFromFile().equals(""))
			return;
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Closing Activity")
				.setMessage(R.string.confirmMsg)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancels a running countdown, resets the screen and starts
								// MyService before closing. Any exception here is ignored, so
								// finish() always runs.
								h.removeCallbacks(countdownRunnable);
								h.removeCallbacks(activateRunnable);
								try {
									button.setText("ACTIVATE");
									tv1.setText("Press to activate the alarm");

									reading = 0;
									played = false;
									LinearLayout lyout = (LinearLayout) findViewById(R.id.layout1);
									lyout.setBackgroundColor(Color.WHITE);

									startService(new Intent(Home.this,
											MyService.class));
									act = false;
								} catch (Exception e) {
								}

								finish();

							}

						}).setNegativeButton("No", null).show();
	}

	// reads the stored password from file
	private String readFromFile() {

		String ret = "";

		try {
			InputStream inputStream = openFileInput("config.txt");

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}
		if (ret == null)
			ret = "";

		return ret;
	}

	/**
	 * Inserts the code table at index 5 and removes the image; deletePass reverses this, putting
	 * the image back at index 2. Calls must alternate, because adding a view that already has a
	 * parent throws.
	 */
	public void addPass() {
		LinearLayout lyout = (LinearLayout) findViewById(R.id.layout1);
		lyout.addView(tbl, 5);
		lyout.removeView(imgV);
	}

	public void deletePass() {
		LinearLayout lyout = (LinearLayout) findViewById(R.id.layout1);
		lyout.addView(imgV, 2 );
		lyout.removeView(tbl);
	}

}
