/*
 * Shows the graph fragment under a toolbar, keeps PimaticService started and bound, and routes
 * menu actions to the fragment. setupService in onCreate starts the service and binds it; onResume
 * binds again with the same connection and onPause unbinds it. The date-range action opens
 * RangePickerDialog seeded from the fragment's current range and grouping, and the dialog's
 * callbacks write the chosen values back into the fragment.
 */
package kiwi.frosted.pimaticdroid;

import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;

import kiwi.frosted.pimaticdroid.util.MenuTintUtils;

import org.polaric.colorful.Colorful;

public class GraphActivity extends AppCompatActivity {
	/**
	 * mServer and mService are set only in onServiceConnected, so they are null until binding
	 * completes; disconnection clears mService only.
	 */
	PimaticServer mServer;
	PimaticService mService;
	ServiceConnection mConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Night mode and theme are applied before setContentView so the inflated layout uses them.
		Global.setNightMode(this);
		Colorful.applyTheme(this, false);

		setContentView(R.layout.activity_graph);
		setupService();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/*
	 * This method setups the date range dialog
	 */
	void createDateDialog() {
		FragmentManager fm = getFragmentManager();
		final GraphFragment fragment = (GraphFragment) getSupportFragmentManager().findFragmentById(R.id.graph_fragment);

		RangePickerDialog rangePickerDialogFragment = new RangePickerDialog();
		// true selects the start calendar and false the end calendar, both for reading from the
		// fragment and for seeding the dialog.
		rangePickerDialogFragment.setCalendar(fragment.getCalendar(true), true);
		rangePickerDialogFragment.setCalendar(fragment.getCalendar(false), false);
		rangePickerDialogFragment.setGroupByTime(fragment.mGroupByTime);

		rangePickerDialogFragment.setRangePickedListener(new RangePickerDialog.RangePickedListener() {
			@Override
			public void onCalendarSet(Calendar calendar, boolean calFrom) {
				fragment.setCalendar(calendar, calFrom);
			}

			@Override
			public void onTimeGroupSet(int type) {
				// Only the grouping callback calls requestValues here; the date callback just
				// passes the calendar to the fragment.
				fragment.mGroupByTime = type;
				fragment.requestValues();
			}
		});

		rangePickerDialogFragment.show(fm, "fragment_date_picker");
	}

	public void setupService() {
		Intent intent = new Intent(this, PimaticService.class);
		Global.startService(this, intent);

		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				PimaticService.MyBinder binder = (PimaticService.MyBinder) iBinder;
				mService = binder.getService();
				mServer = PimaticServer.getInstance();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mService = null;
			}
		};

		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Tints every menu icon opaque white before the menu is shown.
		MenuTintUtils.tintAllIcons(menu, Global.MENU_ITEM_COLOR);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_graph, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add_attributes:
				// This branch breaks instead of returning, so the method ends with super's result;
				// the date-range branch returns true itself.
				final GraphFragment fragment = (GraphFragment) getSupportFragmentManager().findFragmentById(R.id.graph_fragment);
				fragment.addDeviceAttribute();
				break;
			case R.id.action_date_range:
				createDateDialog();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = new Intent(this, PimaticService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unbindService(mConnection);
	}
}
