/*
 * Robolectric tests drive the three widget sizes the way a launcher and the JavaScript side would,
 * against a local HTTP server that serves the note JSON and image bytes. Each test binds widget
 * ids through WidgetHostExample.place, stores or sets the note URL under preference file DATA, key
 * appData, then sends update broadcasts or fires alarms and waits with settle until the widget
 * leaves its loading text. The server counts note requests and records image paths, so tests can
 * assert how often BaseRandomNote fetched. setUp empties BaseRandomNote's static cooldown map by
 * reflection and starts the server; tearDown stops it.
 */
package com.eltevio;

import static com.eltevio.WidgetHostExample.IMAGE_IDS;
import static com.eltevio.WidgetHostExample.place;
import static com.eltevio.WidgetHostExample.settle;
import static com.eltevio.WidgetHostExample.sharedStorage;
import static com.eltevio.WidgetHostExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RandomNoteWidgetTest {
    /**
     * Body of every /img response; the handler sends it in two writes split at byte 30, so it must
     * be longer than 30 bytes.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private HttpServer server;
    private String base;
    /**
     * Body served for /note.json; volatile because server threads read it while the test thread
     * swaps it between cases.
     */
    private volatile String note = "{\"text\":\"T\",\"hint\":\"H\",\"imgs\":[]}";
    /**
     * Counts /note.json hits so the cooldown test can tell a cached answer from a fresh fetch.
     */
    private volatile int noteRequests;
    /**
     * A concurrent set of paths: a path requested twice counts once, so its size is the number of
     * distinct images fetched.
     */
    private final Set<String> imageRequests = ConcurrentHashMap.newKeySet();

    @Before
    public void setUp() throws Exception {
        // The cooldown map is static and outlives each test.
        clearCooldowns();
        // Port 0 lets the system pick a free port, read back into base below; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/note.json", exchange -> {
            noteRequests++;
            byte[] body = note.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/img", exchange -> {
            imageRequests.add(exchange.getRequestURI().getPath());
            // The content length is declared up front, so the two writes below must add up to
            // exactly PNG.length.
            exchange.sendResponseHeaders(200, PNG.length);
            // A slow image sends each half after 1.2 s, a wait within Glide's 2.5 s read timeout.
            boolean slow = exchange.getRequestURI().getPath().endsWith("slow");
            for (int half = 0; half < 2; half++) {
                // parkNanos with zero returns at once, so images whose path does not end in slow
                // are sent without delay.
                LockSupport.parkNanos(slow ? 1_200_000_000L : 0);
                // First write is bytes 0 to 29 (30 bytes), the second is byte 30 to the end
                // (PNG.length - 30 bytes).
                exchange.getResponseBody().write(PNG, half * 30, half == 0 ? 30 : PNG.length - 30);
                // Flushing after each half sends the first part before the second wait, so the
                // client receives the data in two timed parts.
                exchange.getResponseBody().flush();
            }
            exchange.close();
        });
        // A cached pool answers requests concurrently, so a slow image does not hold up the note
        // or the other images.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Delay 0 closes the listener at once; the next test binds a fresh server on a new port.
        server.stop(0);
    }

    @Test
    public void placedWidgetAsksForLoginWhileNoUrlIsStored() throws Exception {
        // Three sizes, each enabled with its own id; with no appData stored every one shows the
        // login prompt.
        place(context, widget(RandomNote2x2.class), 1);
        place(context, widget(RandomNote4x2.class), 2);
        place(context, widget(RandomNote4x4.class), 3);
        for (int id = 1; id <= 3; id++) {
            assertEquals("请先登录", shownText(id));
        }
    }

    @Test
    public void javaScriptSetStoresUrlAndUpdatesPlacedWidget() throws Exception {
        place(context, widget(RandomNote4x2.class), 1);
        // Goes through the module MainApplication registers, called as the JavaScript would call
        // it.
        sharedStorage(context).set(base + "/note.json");
        // The URL lands in preference file DATA under appData, the same place storeUrl writes.
        assertEquals(base + "/note.json", context.getSharedPreferences("DATA", 0).getString("appData", null));
        // settle keeps waiting while the old login text shows, so it returns only after set has
        // triggered a refresh.
        assertEquals("T", text(settle(context, 1, "请先登录"), R.id.appwidget_text));
    }

    @Test
    public void showsTextHintAndNonBlankImages() throws Exception {
        // img3 takes 2.4 s: one 3 s attempt off the main thread gets it.
        note = "{\"text\":\"T\",\"hint\":\"H\",\"imgs\":[\"" + base + "/img1\",\"\",\"" + base + "/img3slow\"]}";
        View view = show(RandomNote4x4.class);
        assertEquals("T", text(view, R.id.appwidget_text));
        assertEquals("H", text(view, R.id.bottom_hint));
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottom_hint).getVisibility());
        // Images map by index: img1 fills image1, the empty string hides image2, img3slow fills
        // image3, and image4 and image5 stay hidden because the list has only three entries.
        int[] expected = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < IMAGE_IDS.length; i++) {
            assertEquals("image" + (i + 1), expected[i], view.findViewById(IMAGE_IDS[i]).getVisibility());
        }
    }

    @Test
    public void noteBranches() throws Exception {
        // A blank hint is hidden; with no images only the 5 s timeout pushes the text.
        note = "{\"text\":\"T\",\"hint\":\"  \",\"imgs\":[]}";
        storeUrl(base + "/note.json");
        place(context, widget(RandomNote2x2.class), 1);
        // Waits in real time until the fetch posts work to the main looper, for at most 500 × 20
        // ms = 10 s.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Advances 4.9 s of looper time, just short of the 5 s timeout, so the loading text must
        // still be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("正在加载...", shownText(1));
        // settle's first 20 ms step crosses 5 s, after which the text is pushed.
        View view = settle(context, 1);
        assertEquals("T", text(view, R.id.appwidget_text));
        assertEquals(View.GONE, view.findViewById(R.id.bottom_hint).getVisibility());

        // Past the fifth image the URLs are not even loaded.
        StringBuilder imgs = new StringBuilder();
        // Builds a seven-entry JSON array of URLs img1 to img7, joined by commas.
        for (int i = 1; i <= 7; i++) {
            imgs.append(i > 1 ? "," : "").append('"').append(base).append("/img").append(i).append('"');
        }
        note = "{\"text\":\"T\",\"hint\":\"H\",\"imgs\":[" + imgs + "]}";
        view = show(RandomNote4x2.class);
        for (int id : IMAGE_IDS) {
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        }
        // The first note had no images, so this set holds only this note's requests: five distinct
        // paths, meaning img6 and img7 were never fetched.
        assertEquals(5, imageRequests.size());
    }

    @Test
    public void failuresShowTheErrorText() throws Exception {
        // Each case fails another way: nothing listens on port 1, /missing matches no context on
        // this server, and the last three notes lack text, hint or imgs in turn.
        String[] urls = {"http://127.0.0.1:1/note.json", base + "/missing", base + "/note.json",
            base + "/note.json", base + "/note.json"};
        String[] notes = {note, note, "{\"hint\":\"H\",\"imgs\":[]}", "{\"text\":\"T\",\"imgs\":[]}",
            "{\"text\":\"T\",\"hint\":\"H\"}"};
        place(context, widget(RandomNote2x2.class), 1);
        for (int i = 0; i < urls.length; i++) {
            note = notes[i];
            // Cleared each round so no cooldown left by an earlier round can stop this round's
            // fetch.
            clearCooldowns();
            storeUrl(urls[i]);
            refresh(RandomNote2x2.class);
            // The URL is the assertion message, so a failure names its case.
            assertEquals(urls[i], "加载失败，请检查网络连接", text(settle(context, 1), R.id.appwidget_text));
        }
        // A failed request leaves no cooldown: the next alarm fetches again.
        note = "{\"text\":\"T\",\"hint\":\"H\",\"imgs\":[]}";
        refresh(RandomNote2x2.class);
        // Seeing T rather than the error text shows the note was actually requested again.
        assertEquals("T", text(settle(context, 1), R.id.appwidget_text));
    }

    @Test
    public void cooldownOfSixHoursIsKeptPerSize() throws Exception {
        storeUrl(base + "/note.json");
        place(context, widget(RandomNote2x2.class), 1);
        settle(context, 1);
        // Exactly one fetch for the placed widget.
        assertEquals(1, noteRequests);
        note = "{\"text\":\"new\",\"hint\":\"H\",\"imgs\":[]}";
        // The refresh right after the fetch shows the stored T and noteRequests stays at 1, even
        // though the served note changed.
        refresh(RandomNote2x2.class);
        assertEquals("T", text(settle(context, 1), R.id.appwidget_text));
        assertEquals(1, noteRequests);
        // A widget added later gets a fetch of its own: the launcher sends only its id.
        shadowOf(manager).bindAppWidgetId(2, widget(RandomNote2x2.class));
        // Called directly on a new provider instance with an update intent carrying only id 2, as
        // a launcher sends after binding.
        new RandomNote2x2().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {2}));
        // The new id is not held back by the 2x2 cooldown and fetches the changed note.
        assertEquals("new", text(settle(context, 2), R.id.appwidget_text));
        place(context, widget(RandomNote4x4.class), 3);
        // The 4x4 size keeps its own cooldown entry, so it fetches too: 1 + 1 + 1 = 3 requests in
        // total.
        assertEquals("new", text(settle(context, 3), R.id.appwidget_text));
        assertEquals(3, noteRequests);
    }

    @Test
    public void alarmRefreshesEveryWidgetOfItsSizeUntilTheLastIsRemoved() throws Exception {
        ComponentName widget = widget(RandomNote2x2.class);
        // Two ids of one size share a single enable broadcast and a single alarm.
        place(context, widget, 1, 2);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // RTC rather than RTC_WAKEUP, repeating every 5000 ms.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(5000, alarm.getIntervalMs());
        // No URL is stored yet, so id 2 shows the login prompt as well.
        assertEquals("请先登录", shownText(2));

        storeUrl(base + "/note.json");
        // One firing of the size's alarm refreshes both ids 1 and 2.
        shadowOf(alarmManager).fireAlarm(alarm);
        assertEquals("T", text(settle(context, 1), R.id.appwidget_text));
        assertEquals("T", text(settle(context, 2), R.id.appwidget_text));

        // Sent when the last widget of this size is removed; afterwards no alarm may remain
        // scheduled.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(widget));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void resizePicksLayoutByMinimumSizeWithTapHandlers() throws Exception {
        storeUrl(base + "/note.json");
        place(context, widget(RandomNote2x2.class), 1);
        settle(context, 1);
        // Minimum width and height in dp: 250×250 picks 4x4, 250×249 picks 4x2 (height one short),
        // 249×300 picks 2x2 (width one short), so 250 is the threshold on each side.
        int[][] sizes = {{250, 250}, {250, 249}, {249, 300}};
        int[] layouts = {R.layout.random_note_4x4, R.layout.random_note_4x2, R.layout.random_note_2x2};
        for (int i = 0; i < sizes.length; i++) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizes[i][0]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sizes[i][1]);
            // Stores the options so the provider's reads see them; the broadcast below then tells
            // the provider.
            manager.updateAppWidgetOptions(1, options);
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(widget(RandomNote2x2.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
            shadowOf(Looper.getMainLooper()).idle();
            View view = shadowOf(manager).getViewFor(1);
            // Layouts are told apart by image1's layout width, taken from a freshly inflated copy
            // of the expected layout.
            View expected = LayoutInflater.from(context).inflate(layouts[i], null);
            assertEquals(expected.findViewById(R.id.image1).getLayoutParams().width,
                view.findViewById(R.id.image1).getLayoutParams().width);
            // Tap handlers must be set again on every relayout, so they are checked after each
            // resize.
            assertTapOpensLauncher(view);
        }
        // The resize emptied the note, so the next alarm fetches it again.
        refresh(RandomNote2x2.class);
        assertEquals("T", text(settle(context, 1), R.id.appwidget_text));
    }

    @Test
    public void tapOnNoteOpensLauncherActivity() throws Exception {
        assertTapOpensLauncher(show(RandomNote4x2.class));
    }

    private void assertTapOpensLauncher(View view) {
        // Both the note text and the bottom container must start MainActivity.
        for (int id : new int[] {R.id.appwidget_text, R.id.bottom_container}) {
            view.findViewById(id).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked on
            // its own.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    /** Places a widget of this size with the note URL stored and waits for the note. */
    private View show(Class<?> size) throws Exception {
        storeUrl(base + "/note.json");
        place(context, widget(size), 1);
        return settle(context, 1);
    }

    private void refresh(Class<?> size) {
        // Targets only one size's provider with the class's UPDATE_ACTION; other sizes do not
        // receive it.
        context.sendBroadcast(new Intent(BaseRandomNote.UPDATE_ACTION).setComponent(widget(size)));
    }

    private void storeUrl(String url) {
        // commit writes synchronously, so the provider reads the URL on the very next broadcast.
        context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("appData", url).commit();
    }

    private String shownText(int id) {
        // Reads the widget's current view without advancing the looper.
        return text(shadowOf(manager).getViewFor(id), R.id.appwidget_text);
    }

    private ComponentName widget(Class<?> size) {
        return new ComponentName(context, size);
    }

    private static void clearCooldowns() throws Exception {
        // Reflection reaches the private static map; if that field is renamed, setUp throws
        // NoSuchFieldException.
        java.lang.reflect.Field field = BaseRandomNote.class.getDeclaredField("lastNetworkRequestTimeMap");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }
}
