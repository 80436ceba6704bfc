/*
 * Base class for Robolectric tests that drive MainActivity against a Node backend, started by the
 * first @Before in the JVM. The server's port is read from its first output line and published as
 * two system properties: the app's ApiClient uses one as its base URL, and the tests use both for
 * direct HTTP and socket calls. Helpers pump the main looper until asynchronous results appear,
 * search view trees by text or type, and press dialog buttons and menu rows. Peer and signUp
 * create extra accounts over HTTP, each with its own token and socket, so a test can message the
 * app's user. closeAll tears down the activity and every peer socket after each test.
 */
package com.dordavo.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs MainActivity against stubs/server.js, started once for the test JVM; the other users of a
 * conversation (a specialist, an admin) are played through the stand-in's own paths and socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Passed to the server as ADMIN_PHONES, so an account with this phone comes back as an admin.
     */
    static final String ADMIN_PHONE = "+79990000001";
    static final String PASSWORD = "secret1";
    /**
     * One client shared by all direct calls; call adds an Authorization header only when given a
     * token.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Unseeded, so each run draws different random phone numbers.
     */
    private static final Random RANDOM = new Random();

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Filled by Peer.connect and closed in closeAll after every test.
     */
    private final List<Socket> sockets = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        // Locking on System.class makes test instances in one JVM start at most one server; the
        // property set at the end marks it as started.
        synchronized (System.class) {
            // Later tests return here; if the property was already set before the first test, no
            // server starts and that address is used.
            if (System.getProperty("dordavo.api.url") != null) return;
            // Errors are merged into standard output, so the port line is read from a single
            // stream.
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true);
            // Port 0 lets the operating system pick a free port.
            builder.environment().put("PORT", "0");
            builder.environment().put("ADMIN_PHONES", ADMIN_PHONE);
            Process server = builder.start();
            // The server is stopped only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Blocks until the server prints its first line, then takes the text after the last
            // space as the port; a line ending in " 43123" gives "43123".
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            String port = line.substring(line.lastIndexOf(' ') + 1);
            // The API URL ends with a slash because call appends paths without a leading one; the
            // socket URL has none.
            System.setProperty("dordavo.api.url", "http://127.0.0.1:" + port + "/");
            System.setProperty("dordavo.socket.url", "http://127.0.0.1:" + port);
        }
    }

    @After
    public void closeAll() {
        // Pause, stop and destroy follow the lifecycle order; controller stays null in tests that
        // never call launch.
        if (controller != null) controller.pause().stop().destroy();
        for (Socket socket : sockets) socket.close();
    }

    MainActivity launch() {
        // A phone has a device id; Robolectric's host leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the clock run in small steps, as on a phone, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // Up to 1000 rounds, each giving 10 ms of looper time and 5 ms of real sleep, so the wait
        // fails after about 10 s of looper time.
        for (int i = 0; i < 1000; i++) {
            // idleFor advances the paused main looper's clock and runs tasks that come due; the
            // real sleep lets network and socket threads post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void awaitToast(String text) {
        await("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** Every TextView text under the view, in order. */
    static List<String> texts(View view) {
        // Collects in depth-first pre-order; buttons and EditTexts count too, since they are
        // TextViews.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The first view under root, root included, that matches. */
    static View find(View root, Predicate<View> match) {
        // Returns the first match in depth-first pre-order, or null when nothing matches.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T first(View root, Class<T> type) {
        // A null result from find casts to null, so a missing view gives null rather than an
        // exception.
        return type.cast(find(root, type::isInstance));
    }

    static View withText(View root, String text) {
        // Only an exact match of the whole text counts; a partial text does not.
        return find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text));
    }

    /** Taps the menu entry with this title; the entry's row holds the click listener. */
    void tapMenu(String title) {
        // Only the drawer's item container is searched; the drawer need not be open, because
        // performClick runs the listener whatever the visibility.
        View text = withText(activity.findViewById(R.id.menu_items_container), title);
        assertTrue("menu has " + title, text != null);
        ((View) text.getParent()).performClick();
        // Runs the tasks the click posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void openDrawer() {
        activity.findViewById(R.id.menu_button).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // computeScroll steps the drawer's slide on each round until it reports being open at the
        // END edge.
        await("the drawer", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.END);
        });
    }

    static Dialog latestDialog() {
        // Robolectric's record of the newest dialog, or null if none was shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest alert dialog; its listener runs through the looper. */
    static void press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        // Runs the work the button's listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The guest token and user id are saved and the app's socket has connected with them. */
    void awaitGuest() throws Exception {
        // A saved user id above zero means the guest-token call has returned.
        await("the guest token", () -> com.dordavo.client.data.TokenStore.getUserId(app) > 0);
        // The private field mSocket is read by reflection, so renaming it breaks this helper.
        Field field = MainActivity.class.getDeclaredField("mSocket");
        field.setAccessible(true);
        await("the app's socket", () -> {
            try {
                Socket socket = (Socket) field.get(activity);
                // The field is null until the activity creates the socket.
                return socket != null && socket.connected();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    void allowLocation(double lat, double lon) {
        // Grants fine location, enables GPS, and pushes a fix stamped with both current clocks, so
        // its age reads as zero.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    void chooseCategory(String name) {
        // Waits because categories may come from the server after launch.
        await("category " + name, () -> withText(activity.findViewById(R.id.tag_recycler), name) != null);
        withText(activity.findViewById(R.id.tag_recycler), name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String randomPhone() {
        // 100000000 plus a value below 900000000 always has nine digits, so the result has "+7"
        // and ten digits, such as "+79123456789".
        return "+79" + (100000000 + RANDOM.nextInt(900000000));
    }

    /** Another user of the service, with its own token and socket. */
    final class Peer {
        /**
         * The user id the server returned at sign-up.
         */
        final long id;
        final String token;
        /**
         * Copy-on-write because socket listeners add events on the socket's thread while the test
         * thread reads them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        Socket socket;

        Peer(JSONObject auth) throws Exception {
            // The token is read from access_token and the id from user.id in the auth answer.
            token = auth.getString("access_token");
            id = auth.getJSONObject("user").getLong("id");
        }

        Peer connect(String... names) throws Exception {
            IO.Options options = new IO.Options();
            // The token goes in the query string, and only the websocket transport is used.
            options.query = "token=" + token;
            options.transports = new String[]{"websocket"};
            socket = IO.socket(System.getProperty("dordavo.socket.url"), options);
            // Each listed event is recorded as its name, a space and the first argument's text.
            for (String name : names) socket.on(name, args -> events.add(name + " " + args[0]));
            // Registered before connecting, so closeAll closes it even if the wait below fails.
            sockets.add(socket);
            socket.connect();
            // The wait pumps the main looper while the socket connects on its own thread.
            await("the peer's socket", socket::connected);
            return this;
        }

        JSONObject call(String method, String path, JSONObject body) throws Exception {
            return AppTest.call(method, path, token, body);
        }
    }

    Peer signUp(String phone, String name) throws Exception {
        // The same body serves both the register and login attempts.
        JSONObject body = new JSONObject().put("phone", phone).put("password", PASSWORD).put("name", name);
        JSONObject auth = call("POST", "client/auth/register", null, body);
        // When the register answer has no access_token, for instance for an ADMIN_PHONE that
        // already exists, the same phone and password log in instead.
        return new Peer(auth.has("access_token") ? auth : call("POST", "client/auth/login", null, body));
    }

    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        // The path is appended to the base URL, which ends in a slash.
        Request.Builder request = new Request.Builder().url(System.getProperty("dordavo.api.url") + path)
                .method(method, body == null ? null : RequestBody.create(MediaType.get("application/json"), body.toString()));
        if (token != null) request.header("Authorization", "Bearer " + token);
        // try-with-resources closes the response after the body is read.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String text = response.body().string();
            // A top-level JSON array is wrapped so every answer parses as an object; "[1,2]"
            // becomes {"items":[1,2]}.
            return new JSONObject(text.startsWith("[") ? "{\"items\":" + text + "}" : text);
        }
    }
}
