package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens a soundboard screen from the launcher, with the system's part done by AppHost, and
 * drives it as a user would: rows, buttons and context menus.
 */
abstract class ScreenTest {
	AppHost host;
	ActivityController<? extends Activity> controller;
	Activity activity;

	@Before
	public void launch() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.host = new AppHost();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView)((android.view.ViewGroup)launcher.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(this.screenIndex());
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		this.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		this.activity = this.controller.get();
		this.host.serve();
	}

	@After
	public void close() {
		ShadowMediaPlayer.resetStaticState();
		DataSource.reset();
	}

	abstract int screenIndex();

	<S extends android.app.Service> S service(Class<S> type) {
		return this.host.service(type);
	}

	View row(int position) {
		RecyclerView recycler = (RecyclerView)this.activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	String rowState(int position) {
		return ((TextView)this.row(position).findViewById(R.id.state)).getText().toString();
	}

	void tap(int position) {
		this.row(position).performClick();
		this.host.serve();
	}

	void click(int viewId) {
		this.activity.findViewById(viewId).performClick();
		this.host.serve();
	}

	/** Long-presses a row and chooses the item of a context-menu group. */
	void choose(int position, int group) {
		ContextMenu menu = new ContextMenuBuilder(this.activity);
		this.row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				this.activity.onContextItemSelected(item);
				this.host.serve();
				return;
			}
		}
		throw new AssertionError("no item of group " + group + " on row " + position);
	}

	/** The options menu as the action bar builds it. */
	Menu optionsMenu() {
		Menu menu = new MenuBuilder(this.activity);
		this.activity.onCreateOptionsMenu(menu);
		this.activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	boolean hasGroup(int position, int group) {
		ContextMenu menu = new ContextMenuBuilder(this.activity);
		this.row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper and the started services until the condition holds (10 s at most). */
	void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			this.host.serve();
		}
	}
}
