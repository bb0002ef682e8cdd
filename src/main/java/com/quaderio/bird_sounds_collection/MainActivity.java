/*
 * Builds its whole screen in code. Titles are resolved from TITLES and shown in a ListView with a
 * plain one-line row layout. A tap starts the activity named by the package name plus the SCREENS
 * entry at the same position.
 */
package com.quaderio.bird_sounds_collection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and the parent that R.array.activity_000_classes names: it lists the six
 * soundboard screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS must stay in step with TITLES by index, because one row position picks both its
	 * title and its class.
	 */
	static final String[] SCREENS = {"Audio625372", "Audio625373", "Audio625375", "Audio625376", "Audio625378", "Audio625379"};
	private static final int[] TITLES = {R.string.Audio625372_activity_title, R.string.Audio625373_activity_title,
		R.string.Audio625375_activity_title, R.string.Audio625376_activity_title, R.string.Audio625378_activity_title,
		R.string.Audio625379_activity_title};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = this.getString(TITLES[i]);
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		this.setContentView(list);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With package name P, tapping position 2 starts P.Audio625375, and that class must be
		// declared as an activity.
		this.startActivity(new Intent().setClassName(this, this.getPackageName() + "." + SCREENS[position]));
	}
}
