/*
 * Tests the base activities and fragments through small app-style subclasses defined here. Host
 * gives one container and a menu with refresh and search items, DrawerHost creates the drawer
 * fragment from a fragment tag, and Grid pages through MORE and RESULT local broadcasts. listen()
 * collects the local broadcasts the code sends into mLocal, and the receiver is removed after each
 * test. The tests idle the main looper after steps whose effects are posted there, such as
 * fragment transactions and dialogs, and they advance its clock with idleFor where a step depends
 * on time.
 */
package com.talnemex.baselib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.BaseSearchableSupportActivity;
import com.talnemex.baselib.fragment.BaseBehaveFragmentBroadcast;
import com.talnemex.baselib.fragment.DrawerMenuFragment;
import com.talnemex.baselib.fragment.FragmentGridBase;
import com.talnemex.utils.OnOptionsItemsHandler;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.dialogs.DialogMessageActivity;
import com.talnemex.utils.dialogs.DialogProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The base activities and fragments as an app's own screens use them. */
@RunWith(RobolectricTestRunner.class)
public class BaseUiTest {

	/** An app screen with one fragment container; its menu comes from an OnOptionsItemsHandler. */
	public static class Host extends BaseSupportActivity {
		/** Held here: the activity keeps its handler only weakly. */
		private final OnOptionsItemsHandler mMenuHandler = new OnOptionsItemsHandler() {
			@Override
			public void onCreateOptionsMenu(Menu menu) {
				// The refresh item carries the REFRESH intent, and the first test checks that
				// performing the item broadcasts it locally.
				menu.add(0, R.id.menu_refresh, 0, "Refresh").setIntent(new Intent(REFRESH));
				MenuItem search = menu.add(0, R.id.menu_search, 0, "Search");
				// The search item gets a collapsible SearchView, so a back press can collapse it
				// instead of finishing the activity.
				MenuItemCompat.setActionView(search, new SearchView(Host.this));
				MenuItemCompat.setShowAsAction(search, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		};

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout container = new FrameLayout(this);
			container.setId(R.id.container);
			setContentView(container);
			setOnOptionsItemsHandler(mMenuHandler);
		}

		/**
		 * Exposes the base class's mOptionsMenu so tests can find and perform its items.
		 */
		Menu menu() {
			return mOptionsMenu;
		}
	}

	/** A screen whose layout holds the drawer as a {@code <fragment android:id="@id/main_activity_menu">} tag. */
	public static class DrawerHost extends BaseSupportActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Passing the "fragment" name with id and class attributes to onCreateView creates the
			// drawer fragment as an inflated fragment tag would, with the main_activity_menu id.
			setContentView(onCreateView(null, "fragment", this, Robolectric.buildAttributeSet()
					.addAttribute(android.R.attr.id, "@id/main_activity_menu").addAttribute(android.R.attr.name, DrawerMenuFragment.class.getName()).build()));
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The drawer gets the item first, and the default handling runs only when the drawer
			// does not take it.
			return handleDrawerOptionItemSelected(item) || super.onOptionsItemSelected(item);
		}
	}

	public static class Search extends BaseSearchableSupportActivity {
	}

	/** A grid of strings that pages through a local request/result pair of actions. */
	public static class Grid extends FragmentGridBase<String> {
		/**
		 * Starts with three items, so the first page request asks from offset 3 and, once d and e
		 * are added, the next one from offset 5.
		 */
		final List<String> mItems = new ArrayList<>(Arrays.asList("a", "b", "c"));

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set in onCreate, before the grid is shown: MORE is the page request and RESULT
			// carries each page back.
			setIncrementalLoadingWithAction(MORE, RESULT);
		}

		@Override
		protected View createViewForItem(String item, int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(parent.getContext());
			view.setText(item);
			return view;
		}

		@Override
		public List<String> getItemList() {
			return mItems;
		}

		@Override
		protected void addMoreData(Bundle data) {
			// An empty page adds nothing, and the paging test shows that no further request
			// follows it.
			mItems.addAll(data.getStringArrayList("items"));
		}
	}

	/** A fragment that listens to one global broadcast while it is started. */
	public static class Listening extends BaseBehaveFragmentBroadcast {
		final List<Intent> mGot = new ArrayList<>();
		final BroadcastReceiver mListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mGot.add(intent);
			}
		};

		@Override
		protected void initBroadcasts() {
			// Registers mListener for the global REFRESH broadcast.
			registerReciever(new IntentFilter(REFRESH), mListener);
		}

		void stopListening() {
			// Removes that registration, so later REFRESH broadcasts no longer reach mGot.
			unregisterReciever(mListener);
		}
	}

	/**
	 * Action names for the menu's refresh intent and for the grid's page request and page result.
	 */
	static final String REFRESH = "com.talnemex.test.refresh";
	static final String MORE = "com.talnemex.test.more";
	static final String RESULT = "com.talnemex.test.result";

	/**
	 * Local broadcasts in the order they arrived; tests read them by index.
	 */
	private final List<Intent> mLocal = new ArrayList<>();
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLocal.add(intent);
		}
	};

	/**
	 * Registers mReceiver on the local manager for the given actions; stopListening removes it
	 * after each test.
	 */
	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		TvLocalBroadcastManager.getInstance().registerReceiver(mReceiver, filter);
	}

	@After
	public void stopListening() {
		TvLocalBroadcastManager.getInstance().unregisterReceiver(mReceiver);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the main looper's clock by ms, running the delayed work that falls due within that
	 * span.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void baseActivityStacksFragmentsShowsMessagesAndDialogsAndBroadcastsMenuIntents() {
		listen(REFRESH);
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		idle();
		Fragment first = new Fragment();
		Fragment second = new ListFragment();
		// Each setContainerFragment replaces the container's fragment, so "first" is gone once
		// "second" is set, and a null fragment leaves the container empty.
		host.setContainerFragment(first, "first", R.id.container);
		idle();
		assertSame(first, host.findFragmentById(R.id.container, Fragment.class));
		host.setContainerFragment(second, "second", R.id.container);
		idle();
		assertSame(second, host.findFragmentByTag("second", ListFragment.class));
		assertNull(host.findFragmentByTag("first", Fragment.class));
		host.setContainerFragment((Fragment) null, null, R.id.container);
		idle();
		assertNull(host.findFragmentById(R.id.container, Fragment.class));

		// false shows a toast; true shows a message dialog under the shared dialog tag.
		host.showMessage("Saved", false);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		host.showMessage("Read this", true);
		idle();
		DialogMessageActivity message = host.findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG, DialogMessageActivity.class);
		TextView text = message.getDialog().findViewById(android.R.id.message);
		assertEquals("Read this", text.getText().toString());
		// The progress dialog takes the same tag, and the message dialog it replaces then has no
		// dialog left.
		assertTrue(host.showDialog(DialogProgress.newInstance()));
		idle();
		assertNull(message.getDialog());
		assertNotNull(host.findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG, DialogProgress.class));

		// Performing the refresh item must broadcast its intent locally.
		assertTrue(host.menu().performIdentifierAction(R.id.menu_refresh, 0));
		idle();
		assertEquals(REFRESH, mLocal.get(0).getAction());
	}

	@Test
	public void searchViewGetsItsHintBackCollapsesItAndRefreshTurnsIntoProgress() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		idle();
		MenuItem search = host.menu().findItem(R.id.menu_search);
		// The query hint equals the search item's title.
		assertEquals("Search", ((SearchView) MenuItemCompat.getActionView(search)).getQueryHint().toString());
		MenuItemCompat.expandActionView(search);
		// Back with the search view expanded collapses it and does not finish the activity.
		host.onBackPressed();
		assertFalse(MenuItemCompat.isActionViewExpanded(search));
		assertFalse(host.isFinishing());

		// true swaps the refresh item's action view for a ProgressBar, and false removes the
		// action view again.
		host.setRefreshActionItemState(true);
		idle();
		assertTrue(MenuItemCompat.getActionView(host.menu().findItem(R.id.menu_refresh)) instanceof ProgressBar);
		host.setRefreshActionItemState(false);
		idle();
		assertNull(MenuItemCompat.getActionView(host.menu().findItem(R.id.menu_refresh)));
	}

	@Test
	public void searchIntentIsBroadcastLocallyWithATimedProgressUnlessRelaunchedFromHistory() {
		listen(Intent.ACTION_SEARCH);
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "news");
		ActivityController<Search> controller = Robolectric.buildActivity(Search.class, query).setup();
		Search search = controller.get();
		idle();
		// The query is broadcast locally at once, but the progress dialog does not show yet.
		assertEquals("news", mLocal.get(0).getStringExtra(SearchManager.QUERY));
		assertNull(search.findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG, DialogProgress.class));
		// By 500 ms the progress is showing, and 2000 ms later it is gone.
		idleFor(500);
		assertTrue(search.findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG, DialogProgress.class).getDialog().isShowing());
		idleFor(2000);
		assertNull(search.findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG, DialogProgress.class));

		// The relaunch from history is not broadcast again, while the new "sport" query is, which
		// leaves exactly two intents in mLocal.
		controller.newIntent(new Intent(query).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		controller.newIntent(new Intent(query).putExtra(SearchManager.QUERY, "sport"));
		// Hiding the progress right after the new query means it is still absent after 600 ms.
		search.hideProgress();
		idleFor(600);
		assertEquals(2, mLocal.size());
		assertEquals("sport", mLocal.get(1).getStringExtra(SearchManager.QUERY));
		assertNull(search.findFragmentByTag(BaseSupportActivity.FR_TAG_DIALOG, DialogProgress.class));
	}

	/** The drawer slides as frames are drawn: draw the window as the frame clock advances. */
	private static void settle(View view) {
		// Draws the root view 40 times, advancing 16 ms before each draw, about 640 ms in all,
		// into a bitmap the size of the root view, so the slide can finish.
		Bitmap frame = Bitmap.createBitmap(view.getRootView().getWidth(), view.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 40; i++) {
			idleFor(16);
			view.getRootView().draw(new Canvas(frame));
		}
		idle();
	}

	@Test
	public void drawerTogglesLocksAndClosesWithItsBroadcast() {
		listen(DrawerMenuFragment.ACTION_DRAWER_CLOSED);
		DrawerHost host = Robolectric.buildActivity(DrawerHost.class).setup().get();
		idle();
		// The drawer layout is found by the fragment's id constant.
		DrawerLayout drawer = host.findViewById(DrawerMenuFragment.FRAGMENT_ID);
		MenuItem home = new RoboMenuItem(android.R.id.home);

		// While the drawer is unlocked, home is handled and opens it.
		assertTrue(host.onOptionsItemSelected(home));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// With the drawer open, hideDrawerMenuIfNeeded returns true, closes it and sends
		// ACTION_DRAWER_CLOSED locally.
		assertTrue(host.hideDrawerMenuIfNeeded());
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertEquals(DrawerMenuFragment.ACTION_DRAWER_CLOSED, mLocal.get(0).getAction());

		// Once the drawer is locked, home is not handled and the drawer stays closed.
		host.setDrawerMenuLocked(true);
		assertFalse(host.onOptionsItemSelected(home));
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void startedFragmentStopsHearingABroadcastItUnregisters() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Listening fragment = new Listening();
		host.setContainerFragment(fragment, "listening", R.id.container);
		idle();
		// Sent through the activity as a global broadcast; the started fragment gets it exactly
		// once.
		host.sendBroadcast(new Intent(REFRESH));
		idle();
		assertEquals(1, fragment.mGot.size());
		fragment.stopListening();
		host.sendBroadcast(new Intent(REFRESH));
		idle();
		assertEquals(1, fragment.mGot.size());
	}

	@Test
	public void drawerFragmentGoesIntoTheContainerItIsAddedTo() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		DrawerMenuFragment menu = new DrawerMenuFragment();
		// commitNow applies the add immediately, so the view can be checked without idling; the
		// fragment's view must sit directly in the container.
		host.getSupportFragmentManager().beginTransaction().add(R.id.container, menu).commitNow();
		assertSame(host.findViewById(R.id.container), menu.getView().getParent());
		assertNotNull(menu.getView().findViewById(R.id.drawer_layout));
	}

	@Test
	public void gridRequestsMorePagesNearTheEndUntilOneAddsNothing() {
		final List<Integer> offsets = new ArrayList<>();
		// Answers each MORE request: offset 3 gets two items, any other offset an empty page, and
		// every request must ask for 10 items.
		BroadcastReceiver source = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int offset = intent.getIntExtra("offset", -1);
				offsets.add(offset);
				ArrayList<String> page = offset == 3 ? new ArrayList<>(Arrays.asList("d", "e")) : new ArrayList<String>();
				assertEquals(10, intent.getIntExtra("limit", 0));
				TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(RESULT).putStringArrayListExtra("items", page));
			}
		};
		TvLocalBroadcastManager.getInstance().registerReceiver(source, new IntentFilter(MORE));
		// another grid that pages with its own actions and limit leaves this one's alone
		new Grid() {{ setLimit(50); setIncrementalLoadingWithAction("com.talnemex.test.other", RESULT); }};
		try {
			Host host = Robolectric.buildActivity(Host.class).setup().get();
			host.setContainerFragment(new Grid(), "grid", R.id.container);
			// Five 100 ms steps let the grid show three items, request offset 3, add d and e,
			// request offset 5 and receive an empty page.
			for (int i = 0; i < 5; i++) {
				idleFor(100);
			}
			GridView grid = host.findViewById(R.id.grid);
			// Exactly offsets 3 and then 5 and nothing after, so the empty page ended paging with
			// five items shown and "e" last.
			assertEquals(Arrays.asList(3, 5), offsets);
			assertEquals(5, grid.getAdapter().getCount());
			assertEquals("e", ((TextView) grid.getChildAt(4)).getText().toString());
		} finally {
			TvLocalBroadcastManager.getInstance().unregisterReceiver(source);
		}
	}
}
