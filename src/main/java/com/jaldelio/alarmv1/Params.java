/*
 * Params lets the user set, change or clear the three-digit disarm code that Home reads from the
 * private file config.txt. Saving with the checkbox cleared writes an empty string, which Home
 * treats as no code. Saving with it checked writes the re-entered code, but only after isValidData
 * passes. readFromFile joins all the file's lines and returns "" when the file is missing or
 * unreadable, so with nothing stored the old-code field stays hidden.
 */
package com.jaldelio.alarmv1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valdevio.myphone.alarm.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Params extends Activity {
	private EditText pass;
	private EditText rePass;
	private EditText oldPass;
	private Button btnSave;
	private CheckBox checkPass;
	private TextView lblError;
	private TextView lblGood;
	private TextView oldlbl;
	private TableLayout tbl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.params);
		pass = (EditText) findViewById(R.id.editText1);
		rePass = (EditText) findViewById(R.id.editText2);
		oldPass = (EditText) findViewById(R.id.editOldPasss);

		btnSave = (Button) findViewById(R.id.btnSave);
		checkPass = (CheckBox) findViewById(R.id.checkBox1);
		lblError = (TextView) findViewById(R.id.textError);
		lblGood = (TextView) findViewById(R.id.textGood);
		oldlbl = (TextView) findViewById(R.id.textView10);
		tbl = (TableLayout) findViewById(R.id.tbl);

		// With no code stored, isValidData compares the old-code entry against "", so that entry
		// must stay empty; hiding it keeps it that way.
		if (readFromFile().equals("")) {
			oldPass.setVisibility(View.INVISIBLE);
			oldlbl.setVisibility(View.INVISIBLE);
		}

		checkPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking only disables the new-code fields; what Save does then depends on the
				// checkbox, not on these fields.
				if (!isChecked) {

					pass.setEnabled(false);
					rePass.setEnabled(false);
				} else {
					pass.setEnabled(true);
					rePass.setEnabled(true);
				}

			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Writing "" clears the code. Home then arms without adding the wheel table and
				// disarms on any wheel values.
				if (!checkPass.isChecked()) {
					writeToFile("");
					lblError.setVisibility(View.INVISIBLE);
					oldPass.setVisibility(View.INVISIBLE);
					oldlbl.setVisibility(View.INVISIBLE);
					lblGood.setVisibility(View.VISIBLE);
				} else if (isValidData()) {
					// rePass is written here because isValidData has already required it to equal
					// pass.
					writeToFile(rePass.getText().toString());
					lblError.setVisibility(View.INVISIBLE);
					// A code is now stored, so the next change must supply it in the old-code
					// field.
					oldPass.setVisibility(View.VISIBLE);
					oldlbl.setVisibility(View.VISIBLE);
					lblGood.setVisibility(View.VISIBLE);
				}

			}
		});

	}

	/**
	 * MODE_PRIVATE replaces the file's whole contents on each save. A failed write is only logged
	 * and is not reported to the caller.
	 */
	private void writeToFile(String data) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					openFileOutput("config.txt", Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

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

				// readLine drops line breaks, so the lines are joined with nothing between them;
				// for example, "40" then "7" reads back as "407".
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
	 * Valid only when both new entries match, the old-code entry equals the stored code (which is
	 * "" when none is stored), and the new code is three digits, as the wheels in Home dial.
	 * Otherwise the error label is shown in place of the saved label.
	 */
	public boolean isValidData() {
		
		boolean b = true;
		// For example, pass "407", rePass "407" and an old entry equal to the stored code pass the
		// check. Pass "40" fails the regex, and pass "407" with rePass "408" fails the match.
		if (!(pass.getText().toString().equals(rePass.getText().toString()) && readFromFile()
				.equals(oldPass.getText().toString()))
				|| !pass.getText().toString().matches("[0-9]{3}")) {
			lblError.setVisibility(View.VISIBLE);
			lblGood.setVisibility(View.INVISIBLE);
			b = false;
		}

		return b;

	}
}
