/*
 * Drives the Home activity under Robolectric with a registered accelerometer and a prepared alarm
 * sound, and checks its whole life cycle. That covers launch and the ongoing notification, the
 * countdown before arming, ringing and flashing on movement, and watching on after pause and
 * screen off. It also covers disarming with or without a stored code and the back-key
 * confirmation. The static helpers arm, dial and text are shared with ParamsTest, which checks
 * that Home asks for the code that Params saves.
 */
package com.jaldelio.alarmv1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdevio.myphone.alarm.R;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Shared with every helper, so the system services, package manager and private files all come
	 * from the test application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Sensor accelerometer;
	private ActivityController<Home> controller;
	private Home home;

	/** The device stand-ins: an accelerometer and the alarm sound. */
	@Before
	public void setUpDevice() {
		// Added before Home is launched, so Home finds an accelerometer to register with when it
		// starts.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
		// Gives the raw alarm resource a 1000 ms duration and no preparation delay, so the player
		// Home creates can be prepared and reports playing without real audio.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.valdevio.myphone.alarm/" + R.raw.test),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private SensorManager sensors() {
		return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Starts Home as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
	private void launch() throws Exception {
		// Resolving the launcher intent also checks that the manifest's launcher entry points at
		// Home.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Home.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so views,
		// listeners and the notification exist before any assertion.
		controller = Robolectric.buildActivity(Home.class, intent).setup();
		home = controller.get();
	}

	private void storeCode(String code) throws Exception {
		// Writes the same private config.txt that Params saves to, so Home reads it as the unlock
		// code on launch.
		try (FileOutputStream out = app.openFileOutput("config.txt", Context.MODE_PRIVATE)) {
			out.write(code.getBytes());
		}
	}

	/**
	 * Static so that ParamsTest can read labels of a Home it built itself.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The four-second idle covers the three one-second countdown ticks plus the final tick that
	 * arms, as armCountsDownThenArms shows step by step.
	 */
	static void arm(Home home) {
		home.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
	}

	/** Turns the wheels by touch: a long drag down stops at 0, then a drag up of n and a half items shows n. */
	static void dial(Home home, int... digits) {
		int[] wheels = { R.id.wheelview1, R.id.wheelview2, R.id.wheelview3 };
		for (int w = 0; w < 3; w++) {
			WheelView wheel = (WheelView) home.tbl.findViewById(wheels[w]);
			// Matches the wheel's own item height of 40 dp, so each step of finger travel moves
			// exactly one item.
			float step = 40 * wheel.getResources().getDisplayMetrics().density;
			float y = 20 * step;
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
			// Dragging down 15 steps moves the wheel back 15 items, clamped at 0, so the dial
			// starts from 0 whatever it showed before. That holds as long as the current item is
			// at most 15.
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y + 15 * step, 0));
			// The extra half step keeps the integer truncation safe. For digit 7 the finger
			// travels 7.5 steps up, (int) 7.5 gives 7, and the wheel shows 7.
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5,
					y + 15 * step - (digits[w] + 0.5f) * step, 0));
		}
	}

	private void move(float x, float y, float z) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
	}

	private int background() {
		View layout = home.findViewById(R.id.layout1);
		return ((ColorDrawable) layout.getBackground()).getColor();
	}

	private boolean panelShown() {
		// The panel and the image are added and removed from the layout rather than hidden, so
		// having a parent means shown.
		return home.tbl.getParent() != null;
	}

	private boolean imageShown() {
		return home.imgV.getParent() != null;
	}

	@Test
	public void startOpensHomeAndPostsItsNotification() throws Exception {
		launch();
		// Before arming, the countdown label is empty and the image sits where the code panel
		// would go.
		assertEquals("", text(home, R.id.textCount));
		assertEquals("Dont Touch My Phone", text(home, R.id.textView2));
		assertEquals("Press to activate", text(home, R.id.textView1));
		assertEquals("ACTIVATE", text(home, R.id.button1));
		assertTrue(home.findViewById(R.id.imageButton1).isShown());
		assertTrue(home.findViewById(R.id.imageView1).isShown());
		assertFalse(panelShown());

		// Notification id 1 is the one Home posts. It is ongoing and its content intent leads back
		// to Home.
		Notification notification = shadowOf(home.getSystemService(NotificationManager.class))
				.getNotification(1);
		assertEquals("Dont Touch My Phone",
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Dont Touch My Phone is Running...",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void armCountsDownThenArms() throws Exception {
		launch();
		home.findViewById(R.id.button1).performClick();
		// Both controls are disabled during the countdown, so it can't be started twice or the
		// settings opened mid-count.
		assertFalse(home.findViewById(R.id.button1).isEnabled());
		assertFalse(home.findViewById(R.id.imageButton1).isEnabled());
		for (int left = 3; left >= 1; left--) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals("The Alarm will be Activated on :" + left + "sec", text(home, R.id.textCount));
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("DESACTIVATE", text(home, R.id.button1));
		assertEquals("Press to desactivate", text(home, R.id.textView1));
		assertEquals("", text(home, R.id.textCount));
		assertTrue(home.findViewById(R.id.button1).isEnabled());
		// Arming stops MyService, which Home keeps started only while disarmed.
		assertEquals(MyService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(imageShown());
		assertFalse(panelShown());
	}

	@Test
	public void armWithStoredCodeShowsWheelPanelInPlaceOfImage() throws Exception {
		// With a stored code, the wheel panel replaces the image once armed, so the user can dial
		// the code.
		storeCode("407");
		launch();
		arm(home);
		assertTrue(panelShown());
		assertFalse(imageShown());
	}

	@Test
	public void alarmRingsAndFlashesWhenMovedWhileArmed() throws Exception {
		launch();
		// Readings taken while disarmed, even a large change, leave the screen white.
		move(0, 0, 0);
		move(5, 5, 5);
		assertEquals(Color.WHITE, background());
		arm(home);
		move(0.2f, 0, 9.8f);
		// This first change after arming is expected to stay silent. The next reading, with z down
		// by 1, is expected to ring and turn the background red.
		move(1.1f, 0.9f, 9);
		assertFalse(home.mp.isPlaying());
		assertEquals(Color.WHITE, background());
		move(0.2f, 0, 8.8f);
		assertTrue(home.mp.isPlaying());
		assertEquals(Color.RED, background());
		move(0.2f, 0, 9.8f);
		// A further reading swaps the flash colour from red to blue.
		assertEquals(Color.BLUE, background());

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Rotating keeps the same instance, so Home is not recreated and the ringing alarm state
		// is not lost.
		assertSame(home, controller.get());
	}

	@Test
	public void alarmKeepsWatchingAfterPauseAndScreenOff() throws Exception {
		launch();
		Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
		// Home registers a receiver for screen off, which the test later fires while paused.
		assertTrue(shadowOf(app).getReceiversForIntent(screenOff).contains(home.mReceiver));
		arm(home);
		controller.pause();
		app.sendBroadcast(screenOff);
		ShadowLooper.idleMainLooper();
		move(0, 0, 0);
		move(0, -1, 0);
		// Even paused and with the screen off, Home still listens to the sensor and rings.
		assertTrue(home.mp.isPlaying());
	}

	@Test
	public void disarmWithoutStoredCodeOnAnyTapThenArmsAgain() throws Exception {
		launch();
		arm(home);
		move(0, 0, 0);
		move(3, 0, 0);
		// Clearing earlier starts lets the next check see only the service start caused by
		// disarming.
		shadowOf(app).clearStartedServices();
		// With no stored code, a tap on the button alone disarms, even while ringing.
		home.findViewById(R.id.button1).performClick();
		assertEquals("ACTIVATE", text(home, R.id.button1));
		assertEquals("Press to activate", text(home, R.id.textView1));
		assertEquals(Color.WHITE, background());
		assertTrue(home.findViewById(R.id.imageButton1).isEnabled());
		assertEquals(MyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		arm(home);
		assertEquals("DESACTIVATE", text(home, R.id.button1));
		move(3, 0, 0);
		move(3, 0, 0.5f);
		// After re-arming, a small change stays silent and a larger one rings again.
		assertEquals(Color.WHITE, background());
		move(3, 0, 1.5f);
		assertEquals(Color.RED, background());
	}

	@Test
	public void disarmWithStoredCodeNeedsTheWheelsOnIt() throws Exception {
		storeCode("407");
		launch();
		arm(home);
		move(0, 0, 0);
		move(2, 0, 0);
		// Wrong order of the stored digits: the tap is refused and the alarm keeps ringing with
		// settings locked.
		dial(home, 4, 7, 0);
		home.findViewById(R.id.button1).performClick();
		assertEquals("DESACTIVATE", text(home, R.id.button1));
		assertTrue(home.mp.isPlaying());
		assertFalse(home.findViewById(R.id.imageButton1).isEnabled());
		// While armed, back shows no closing dialog.
		home.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The matching code disarms, resets all three wheels to 0 and puts the image back in place
		// of the panel.
		dial(home, 4, 0, 7);
		home.findViewById(R.id.button1).performClick();
		assertEquals("ACTIVATE", text(home, R.id.button1));
		assertEquals(Color.WHITE, background());
		assertTrue(home.findViewById(R.id.imageButton1).isEnabled());
		for (int id : new int[] { R.id.wheelview1, R.id.wheelview2, R.id.wheelview3 })
			assertEquals(0, ((WheelView) home.tbl.findViewById(id)).getCurrentItem());
		assertFalse(panelShown());
		assertTrue(imageShown());
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		launch();
		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Closing Activity", shadowOf(dialog).getTitle().toString());
		assertEquals(home.getString(R.string.confirmMsg), shadowOf(dialog).getMessage().toString());
		// Choosing the negative button dismisses the dialog and leaves the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(home.isFinishing());

		// Starts a countdown so that closing mid-count can be checked.
		home.findViewById(R.id.button1).performClick();
		home.onBackPressed();
		shadowOf(app).clearStartedServices();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming finishes the activity and restarts MyService.
		assertTrue(home.isFinishing());
		assertEquals(MyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Four seconds after closing, the pending countdown has not armed the alarm.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("ACTIVATE", text(home, R.id.button1));
		// Full teardown must unregister both the sensor listener and the screen-off receiver.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(sensors()).hasListener(home));
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))
				.contains(home.mReceiver));
	}
}
