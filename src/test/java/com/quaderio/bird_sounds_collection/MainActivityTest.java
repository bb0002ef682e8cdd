/*
 * Checks MainActivity's list of six screens and the Up action of a screen.
 */
package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void listsTheSixScreensAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list is the first child of the activity's content view.
		ListView list = (ListView)((android.view.ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(6, list.getAdapter().getCount());
		// Entry 2 carries Audio625375's title, and tapping it must start that screen.
		assertEquals(activity.getString(R.string.Audio625375_activity_title), list.getAdapter().getItem(2));
		shadowOf(list).performItemClick(2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.quaderio.bird_sounds_collection.Audio625375", started.getComponent().getClassName());
	}

	@Test
	public void upFromAScreenReturnsToTheLauncher() throws Exception {
		// Created before the screen, so any service the screen binds or starts is one that AppHost
		// made and later destroys.
		AppHost host = new AppHost();
		ActivityController<Audio625372> controller = Robolectric.buildActivity(Audio625372.class).setup();
		Audio625372 screen = controller.get();
		// android.R.id.home must start MainActivity and finish the screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The screen's teardown runs before host.stop destroys the services.
		controller.pause().stop().destroy();
		host.stop();
	}
}
