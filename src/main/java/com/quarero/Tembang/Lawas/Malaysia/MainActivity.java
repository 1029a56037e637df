/*
 * Builds a plain list of screen titles and, when a row is tapped, starts the screen whose class
 * name matches that row.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
	/**
	 * SCREENS and TITLES are parallel: the row at position i shows TITLES[i] and opens SCREENS[i],
	 * so both arrays must keep the same order and length.
	 */
	static final String[] SCREENS = {"Audio496638", "Audio496641", "Audio496644", "Audio496648",
			"Audio496652", "Audio623082", "Audio623175", "Audio623587"};
	private static final int[] TITLES = {R.string.Audio496638_activity_title, R.string.Audio496641_activity_title,
			R.string.Audio496644_activity_title, R.string.Audio496648_activity_title,
			R.string.Audio496652_activity_title, R.string.Audio623082_activity_title,
			R.string.Audio623175_activity_title, R.string.Audio623587_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The class is found by name at run time, as the app's package name plus the
				// screen name, so renaming a screen class means changing this array too.
				startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
