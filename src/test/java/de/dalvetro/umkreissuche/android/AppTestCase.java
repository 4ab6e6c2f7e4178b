package de.dalvetro.umkreissuche.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.sun.net.httpserver.HttpServer;

import de.dalvetro.umkreissuche.android.activities.App;
import de.dalvetro.umkreissuche.android.host.HostGeocoder;
import de.dalvetro.umkreissuche.android.activities.MainActivity;
import de.dalvetro.umkreissuche.android.service.DataBaseHelper;
import de.dalvetro.umkreissuche.android.utils.map.Bounds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * Runs the app as a user does: from its manifest, App and MainActivity, with the backend stand-in
 * serving the documents a test writes. Background tasks run when the test lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public abstract class AppTestCase {

	/** The user's place in the tests: Dresden. */
	protected static final double LAT = 51.0504;
	protected static final double LON = 13.7373;
	protected static final String CATEGORIES = "{\"data\":{\"categories\":{\"1\":\"Gesundheit\",\"2\":\"Sport\",\"3\":\"Wellness\"}}}";
	protected static final long DAY = 24 * 60 * 60;

	/** A card partner north of the user, metres away, linked to the given category ids. */
	protected static String partner(String id, String title, int metres, String links) {
		return "\"" + id + "\":{\"title\":\"" + title + "\",\"street\":\"Hauptstraße 1\",\"zip\":\"01067\",\"city\":\"Dresden\","
				+ "\"phone\":\"0351 1\",\"homepage\":\"www.example.de\",\"benefit\":\"10 %\",\"region\":\"Dresden\","
				+ "\"coordinate_x\":\"" + LON + "\",\"coordinate_y\":\"" + north(metres) + "\",\"category_links\":\"" + links + "\"}";
	}

	protected static String branch(String id, String city, int metres) {
		return "\"" + id + "\":{\"street\":\"Am Markt " + id + "\",\"zip\":\"01067\",\"city\":\"" + city + "\",\"phone\":\"0351 2\","
				+ "\"fax\":\"0351 3\",\"opening\":\"Mo-Fr 8-18\",\"foreign_id\":\"" + id + "\",\"long\":\"" + LON + "\",\"lat\":\"" + north(metres) + "\"}";
	}

	/** An event from start to end (epoch seconds), metres north of the user. */
	protected static String event(String id, String title, long start, long end, int metres) {
		return "\"" + id + "\":{\"title\":\"" + title + "\",\"date_from\":" + start + ",\"date_to\":" + end + ",\"time_from\":" + start
				+ ",\"time_to\":" + end + ",\"zip\":\"01067\",\"city\":\"Dresden\",\"phone\":\"0351 4\",\"description\":\"Kurs\","
				+ "\"email\":\"kurs@example.de\",\"organizer\":\"Verein\",\"contact_person\":\"Frau Muster\",\"link\":\"www.example.de\","
				+ "\"long\":\"" + LON + "\",\"lat\":\"" + north(metres) + "\"}";
	}

	protected static double north(int metres) {
		return LAT + metres / 111195.0;
	}

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	protected App app;
	protected MainActivity main;
	private PausedExecutorService executor;
	private HttpServer backend;

	@Before
	public void setUpHost() {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// The helper is a process-wide singleton; each test gets a fresh database.
		ReflectionHelpers.setStaticField(DataBaseHelper.class, "helper", null);
		app = (App) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDownHost() {
		if (backend != null) {
			backend.stop(0);
		}
		executor.shutdownNow();
		DataBaseHelper.getHelper(app).close();
	}

	/** Writes a document the backend stand-in serves under /name. */
	protected void serve(String name, String content) throws IOException {
		Files.write(data.getRoot().toPath().resolve(name), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Serves the document "{data:{key:{entries}}}" under /name, the shape of the app's backend. */
	protected void serve(String name, String key, String... entries) throws IOException {
		serve(name, "{\"data\":{\"" + key + "\":{" + String.join(",", entries) + "}}}");
	}

	/** Starts the backend stand-in, gives the device a fix in Dresden, then starts the app. */
	protected void startInDresden() throws IOException {
		startBackend();
		locateAt("Dresden", LAT, LON);
		startApp();
	}

	protected void startBackend() throws IOException {
		backend = BackendServer.start(data.getRoot().toPath(), 8089);
	}

	/** Runs pending background tasks and main-thread messages until none are left. */
	protected void settle() {
		do {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} while (executor.hasQueuedTasks());
	}

	/** Starts the app from its launcher activity on a touch screen, as a user does. */
	protected MainActivity startApp() {
		new Instrumentation().setInTouchMode(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return main;
	}

	/** The screen the current tab shows. */
	protected Activity screen() {
		return ((ActivityGroup) main.getCurrentActivity()).getCurrentActivity();
	}

	/** The back key, as the device delivers it to the app's window. */
	protected void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** The intent the app last handed to the host (browser, dialer, contacts app). */
	protected Intent startedIntent() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static GeoPoint point(double latitude, double longitude) {
		return new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000));
	}

	/** Whether the map's visible area holds the point. */
	protected static boolean shows(MapView map, GeoPoint point) {
		Projection projection = map.getProjection();
		return new Bounds(projection.fromPixels(0, 0), projection.fromPixels(map.getWidth(), map.getHeight())).isInBounds(point);
	}

	/** The map centres through float arithmetic, a few micro-degrees (under a metre) off. */
	protected static void assertNear(GeoPoint expected, GeoPoint actual) {
		assertEquals(expected.getLatitudeE6(), actual.getLatitudeE6(), 8);
		assertEquals(expected.getLongitudeE6(), actual.getLongitudeE6(), 8);
	}

	/** A finger tap on the map, just above a point, where its pin stands. */
	protected void tapPin(MapView map, GeoPoint point) {
		Point at = map.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 8, 0));
		settle();
	}

	protected void showTab(int index) {
		main.getTabHost().setCurrentTab(index);
		settle();
	}

	/** Taps a row of the result list. */
	protected void open(int row) {
		ListView list = screen().findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(row), row, row);
		settle();
	}

	protected void click(int id) {
		screen().findViewById(id).performClick();
		settle();
	}

	/** The dialog in front. */
	protected AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a row of the dialog's list. */
	protected void choose(int position) {
		ListView list = dialog().getListView();
		list.performItemClick(list.getChildAt(position), position, position);
		settle();
	}

	/** Picks a row of the range (or time span) dialog that the setting row opens. */
	protected void pick(int rowId, int position) {
		click(rowId);
		choose(position);
		ok();
	}

	protected void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	protected String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected String settingValue(int rowId) {
		return text(screen().findViewById(rowId), R.id.setting_value);
	}

	protected String titleBar() {
		return text(main.getWindow().getDecorView(), R.id.title_bar);
	}

	/**
	 * The device gets a fix at the given place, and its geocoder knows the place by name. Done at
	 * the start of a test, while App's first location request still listens.
	 */
	protected void locateAt(String locality, double latitude, double longitude) {
		Address address = new Address(Locale.GERMANY);
		address.setLocality(locality);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		HostGeocoder.setPlaces(address);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
	}

	/** What each row of a result list shows: a section header, "name | distance" or the no-entries text. */
	protected List<String> rows() {
		ListView list = screen().findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.header).getVisibility() == View.VISIBLE) {
				rows.add(text(row, R.id.header));
			} else if (row.findViewById(R.id.no_entry).getVisibility() == View.VISIBLE) {
				rows.add(text(row, R.id.no_entry));
			} else {
				rows.add(text(row, R.id.name) + " | " + text(row, R.id.value));
			}
		}
		return rows;
	}
}
