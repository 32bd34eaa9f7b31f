/*
 * Drives each of the four screen managers as an IntentService under Robolectric, using the
 * actions, extras and file names their screens send. intent, load and expand build the per-screen
 * intents. run starts a fresh service with a sequence of intents and polls until stopSelf has
 * covered them all. It returns the new broadcasts as short strings such as
 * "PLAYLIST_NOT_LOADED:NOT_FOUND". Tests compare these strings, the status in each manager's
 * preferences, and the playlist from its static getter.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.evlanex.kicaumasterburungmantenan.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The four playlist managers driven with the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by the action names, the extra-key prefix and the preferences file
     * name.
     */
    private static final String P = "com.evlanex.kicaumasterburungmantenan.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Prefix the expanded remote entries are expected to carry.
     */
    private static final String HOST = "http://localhost:8765/";

    /** A screen's manager and the names it spells its playlist accessors with. */
    private static final class Screen {
        /**
         * Screen prefix, e.g. "Audio276085"; it builds the action names, the playlist file name
         * and the resource array names, and is the expected playlist folder.
         */
        final String name;
        final Class<? extends IntentService> manager;
        /**
         * The managers spell their static accessors differently (setPlaylist or
         * setCurrentPlaylist), so each Screen carries method references rather than calling by
         * name.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Screen(String name, Class<? extends IntentService> manager, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.name = name;
            this.manager = manager;
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Order matters: remotePlaylistIsDroppedWhenTheServerIsDown takes index 3, Audio276088.
     */
    private static final Screen[] SCREENS = {
            new Screen("Audio276085", Audio276085_PlaylistManager.class, Audio276085_PlaylistManager::setPlaylist, Audio276085_PlaylistManager::getPlaylist),
            new Screen("Audio276086", Audio276086_PlaylistManager.class, Audio276086_PlaylistManager::setCurrentPlaylist, Audio276086_PlaylistManager::getCurrentPlaylist),
            new Screen("Audio276087", Audio276087_PlaylistManager.class, Audio276087_PlaylistManager::setCurrentPlaylist, Audio276087_PlaylistManager::getCurrentPlaylist),
            new Screen("Audio276088", Audio276088_PlaylistManager.class, Audio276088_PlaylistManager::setPlaylist, Audio276088_PlaylistManager::getPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServerSocket silent;
    /**
     * Connections run accepts on silent, kept open until tearDown so the manager's request never
     * gets a reply or a close.
     */
    private final List<Socket> held = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Each resource is null-checked because only some tests create it.
        if (server != null)
            server.stop();
        for (Socket socket : held)
            socket.close();
        if (silent != null)
            silent.close();
    }

    private Intent intent(Screen s, String action) {
        // For Audio276085 and "LOAD" the action is
        // com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.action.LOAD; every
        // intent also carries the file name Audio276085_playlist.json.
        return new Intent(P + s.name + ".PlaylistManager.action." + action, null, app, s.manager)
                .putExtra(X + "FILENAME", s.name + "_playlist.json");
    }

    private Intent load(Screen s, long maxAge) {
        // With maxAge 1 and a file saved a few ms earlier, the saved playlist is older than
        // allowed, which the test expects to report as STALE.
        return intent(s, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As a screen's expandPlaylist: hands the manager a shell playlist, then asks it to expand and save. */
    private Intent expand(Screen s) {
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        // For "Audio276085", substring(5) is "76085", giving the id
        // Audio276085/playlist_760240_633959_76085.
        shell.id = s.name + "/playlist_760240_633959_" + s.name.substring(5);
        shell.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shell is installed through the static setter before the intent is built; the EXPAND
        // intent carries no playlist, so the manager works on this one.
        s.set.accept(shell.build());
        Intent intent = intent(s, "EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // FILES maps to Audio276085_track_files and TRACK_TYPES to Audio276085_track_types;
            // each id is looked up by name and sent under a key such as FILES_RES_ID.
            String res = s.name + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(X + array + "_RES_ID", app.getResources().getIdentifier(res, "array", app.getPackageName()));
        }
        return intent;
    }

    /** Starts a fresh manager with the intents, waits until its worker has handled them all, and returns its broadcasts. */
    private List<String> run(Screen s, Intent first, Intent... more) throws Exception {
        // The shadow application keeps every broadcast ever sent, so the count taken here limits
        // the result to this run's broadcasts.
        int before = shadowOf(app).getBroadcastIntents().size();
        // The first intent gets startId 1 and later ones 2, 3 and so on, so the wait below can
        // compare getStopSelfId with the last id.
        ServiceController<? extends IntentService> c = Robolectric.buildService(s.manager, first).create().startCommand(0, 1);
        for (int i = 0; i < more.length; i++) {
            if (more[i].getAction().endsWith("CANCEL")) { // once the remote playlist is asked for, the expansion waits for it
                // Before CANCEL is sent, this waits until the manager connects to silent and its
                // request line is read, so the expansion is known to be blocked on the remote
                // playlist. Both the accept and the read give up after 20 s.
                Socket socket = silent.accept();
                held.add(socket);
                socket.setSoTimeout(20000);
                new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            }
            c.withIntent(more[i]).startCommand(0, i + 2);
        }
        // Polls every 10 ms for up to 20 s, until stopSelf has been called with the last startId
        // (more.length + 1), meaning every intent was handled.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(c.get()).getStopSelfId() != more.length + 1; Thread.sleep(10))
            assertTrue("manager still busy", System.currentTimeMillis() < end);
        c.destroy();
        List<String> sent = new ArrayList<>();
        // Keeps the text after each action's last dot, plus ":" and the STATUS extra when present,
        // e.g. PLAYLIST_NOT_LOADED:STALE.
        for (Intent b : shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size()))
            sent.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1)
                    + (b.hasExtra(X + "STATUS") ? ":" + b.getStringExtra(X + "STATUS") : ""));
        return sent;
    }

    private String status(Screen s) {
        // Reads STATUS from the preferences named after the manager, e.g.
        // com.evlanex.kicaumasterburungmantenan.Audio276085.PlaylistManager.
        return app.getSharedPreferences(P + s.name + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++)
            uris.add(p.getUri(i));
        return uris;
    }

    @Test
    public void loadMissExpandSaveLoadRoundTrip() throws Exception {
        server = StubServer.start();
        // Every screen runs the same chain in order: missing file, expand and save, fresh load,
        // stale load, corrupt file. Each step relies on the file the step before it left.
        for (Screen s : SCREENS) {
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(s, load(s, 86400000L)));
            assertEquals("NOT_FOUND", status(s));

            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(s, expand(s)));
            assertEquals("SAVED", status(s));
            Playlist expanded = s.get.get();
            assertEquals(s.name, expanded.folder);
            // Three asset entries come first, then the remote ones; the entries at tone2 and tone3
            // are expected only while the server is up, as the next test shows.
            assertEquals(Arrays.asList("tone1.wav", "tone2.wav", "tone3.wav", HOST + "tone1.wav", HOST + "live",
                    HOST + "tone2.wav", HOST + "tone3.wav"), uris(expanded));
            assertTrue(expanded.getItem(4).type.isLiveStream());
            assertEquals("Stub tone two", expanded.getItem(5).title);

            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(s, load(s, 86400000L)));
            assertEquals("FRESH", status(s));
            // A load yields a new Playlist object that matches the saved one.
            assertNotSame(expanded, s.get.get());
            assertTrue(s.get.get().matches(expanded));
            assertEquals(s.name, s.get.get().folder);

            // Sleeps past the 1 ms limit so the file saved above counts as stale.
            Thread.sleep(5);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(s, load(s, 1)));
            assertEquals("STALE", status(s));

            // Overwrites the saved file with text that is not a playlist, so the next load reports
            // ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput(s.name + "_playlist.json", 0)) {
                out.write("no playlist".getBytes());
            }
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(s, load(s, 86400000L)));
            assertEquals("ERROR_LOADING", status(s));
        }
    }

    @Test
    public void remotePlaylistIsDroppedWhenTheServerIsDown() throws Exception {
        // No server is started here, so the expansion keeps only five entries; HOST tone2.wav and
        // tone3.wav are absent.
        Screen s = SCREENS[3];
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(s, expand(s)));
        assertEquals(Arrays.asList("tone1.wav", "tone2.wav", "tone3.wav", HOST + "tone1.wav", HOST + "live"), uris(s.get.get()));
    }

    @Test
    public void cancelDuringExpansionEndsCancelledWithOneError() throws Exception {
        // Takes the server's port itself, so the manager's request connects but is never answered
        // and the expansion stays blocked until CANCEL.
        silent = new ServerSocket(StubServer.port(), 50, InetAddress.getLoopbackAddress());
        silent.setSoTimeout(20000);
        for (Screen s : SCREENS) {
            Intent expand = expand(s);
            Playlist shell = s.get.get();
            assertEquals(s.name, Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(s, expand, intent(s, "CANCEL")));
            assertEquals("CANCELLED_EXPANDING", status(s));
            // After the cancel, the getter still returns the very shell that expand installed.
            assertSame(shell, s.get.get());
        }
    }

    @Test
    public void cancelBeforeExpansionEndsCancelledWithOneError() throws Exception {
        for (Screen s : SCREENS) {
            // CANCEL arrives before EXPAND here, and the run must still end with a single
            // cancelled error.
            assertEquals(s.name, Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(s, intent(s, "CANCEL"), expand(s)));
            assertEquals("CANCELLED_EXPANDING", status(s));
        }
    }
}
