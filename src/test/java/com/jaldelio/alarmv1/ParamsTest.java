/*
 * Drives the Params settings screen, which stores an unlock code in the private config.txt and
 * clears it when the box is unchecked. It checks which fields show and enable, the rules a new
 * code must pass against the old one, and that Home then demands that exact code to disarm.
 */
package com.jaldelio.alarmv1;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valdevio.myphone.alarm.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest {
	private Params params;

	@Before
	public void open() {
		// Each test gets a fresh Params that has been set up and resumed. Any stored file from an
		// earlier save in the same test survives into it.
		params = Robolectric.buildActivity(Params.class).setup().get();
	}

	private void reopen() {
		// A new instance has to read the code back from the file, which checks that the save
		// persisted.
		params.finish();
		open();
	}

	private String stored() throws Exception {
		File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.txt");
		// An absent file reads as an empty code.
		return config.exists() ? new String(Files.readAllBytes(config.toPath())) : "";
	}

	private boolean shown(int id) {
		return params.findViewById(id).isShown();
	}

	/**
	 * Ticking the box enables the code fields, so the texts can be typed. The old code field is
	 * filled even when it is hidden.
	 */
	private void save(String oldCode, String code, String again) {
		((CheckBox) params.findViewById(R.id.checkBox1)).setChecked(true);
		((EditText) params.findViewById(R.id.editOldPasss)).setText(oldCode);
		((EditText) params.findViewById(R.id.editText1)).setText(code);
		((EditText) params.findViewById(R.id.editText2)).setText(again);
		params.findViewById(R.id.btnSave).performClick();
	}

	@Test
	public void savesANewCode() throws Exception {
		// The old-code field and its label stay hidden while no code is stored.
		assertFalse(shown(R.id.editOldPasss));
		assertFalse(shown(R.id.textView10));
		View box = params.findViewById(R.id.checkBox1);
		assertFalse(params.findViewById(R.id.editText1).isEnabled());
		box.performClick();
		assertTrue(params.findViewById(R.id.editText1).isEnabled());
		assertTrue(params.findViewById(R.id.editText2).isEnabled());
		box.performClick();
		assertFalse(params.findViewById(R.id.editText2).isEnabled());

		save("", "407", "407");
		assertEquals("407", stored());
		assertTrue(shown(R.id.textGood));
		assertFalse(shown(R.id.textError));
		assertTrue(shown(R.id.editOldPasss));

		reopen();
		assertTrue(shown(R.id.editOldPasss));
		save("407", "123", "123");
		assertEquals("123", stored());
	}

	@Test
	public void clearsTheCodeWhenUnchecked() throws Exception {
		save("", "407", "407");
		reopen();
		params.findViewById(R.id.btnSave).performClick();
		// Saving with the box left unchecked clears the file and hides the old-code field again.
		assertEquals("", stored());
		assertTrue(shown(R.id.textGood));
		assertFalse(shown(R.id.editOldPasss));
	}

	@Test
	public void refusesMismatchedEmptyOrWrongOldCode() throws Exception {
		save("", "407", "408");
		assertTrue(shown(R.id.textError));
		assertFalse(shown(R.id.textGood));

		save("", "407", "407");
		// Each case is refused and leaves "407" stored: old code empty, old code wrong,
		// confirmation mismatched, new code empty, and a two-digit code.
		for (String[] entry : new String[][] { { "", "123", "123" }, { "408", "123", "123" },
				{ "407", "123", "124" }, { "407", "", "" }, { "407", "12", "12" } }) {
			save(entry[0], entry[1], entry[2]);
			assertTrue(shown(R.id.textError));
			assertFalse(shown(R.id.textGood));
			assertEquals("407", stored());
		}
	}

	@Test
	public void homeAsksForTheCodeSavedHere() throws Exception {
		save("", "407", "407");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		HomeTest.arm(home);
		assertNotNull(home.tbl.getParent());
		// The stored digits reversed don't disarm, while 4, 0, 7 does.
		HomeTest.dial(home, 7, 0, 4);
		home.findViewById(R.id.button1).performClick();
		assertEquals("DESACTIVATE", HomeTest.text(home, R.id.button1));
		HomeTest.dial(home, 4, 0, 7);
		home.findViewById(R.id.button1).performClick();
		assertEquals("ACTIVATE", HomeTest.text(home, R.id.button1));
	}
}
