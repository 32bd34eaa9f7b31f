/*
 * Drives AudioService in Robolectric the way the screens do: bound for setup, then through start
 * intents that carry a track index. Every status broadcast it sends is recorded in order. Each
 * intent is followed by idling the main looper, so the checks after it see the service state and
 * the newest broadcast of each kind. Playback uses Robolectric's shadow MediaPlayer, whose track
 * lengths come from the tones' WAV headers through Host.mediaDurations; that is what lets
 * playToEnd reach a real completion.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as the playlist screens drive it: bound, then by its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.evlanex.kicaumasterburungmantenan.";
    private static final String ID = "Audio276085/playlist_760240_633959_276085";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Matching broadcasts in arrival order; last searches this list from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;

    @Before
    public void bind() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent intent = new Intent(P + "audio.action.START", null, app, AudioService.class);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Host.OwnServices posts the connection to the main looper, so service is set only once
        // this idle runs it.
        Host.idle();
        assertNotNull(service);
    }

    /** The first tracks of Audio276085's resource arrays, the three asset tones. */
    private Playlist tones() {
        Resources res = app.getResources();
        return new Playlist.PlaylistExpander(ID, "Tones").addTracks(
                Arrays.copyOf(res.getStringArray(R.array.Audio276085_track_files), 3),
                Arrays.copyOf(res.getStringArray(R.array.Audio276085_track_titles), 3),
                Arrays.copyOf(res.getStringArray(R.array.Audio276085_track_descriptions), 3),
                Arrays.copyOf(res.getStringArray(R.array.Audio276085_track_types), 3)).build();
    }

    private void handOver(Playlist playlist) {
        // Hands the playlist over with start index 0 and autoplay off; each test then starts
        // playback itself with a PLAY intent.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * The index rides in TRACK_INDEX. Tests pass -1 when they choose no track, and a PLAY with -1
     * after a pause resumes the same item.
     */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        // Idling runs the posted onStartCommand and whatever broadcasts it sends.
        Host.idle();
    }

    private Intent last(String name) {
        // Walks backwards so that the newest broadcast with that action wins; returns null if none
        // was sent.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    private void playToEnd() {
        // Moves the main looper's clock past the current track's duration plus 100 ms, so the
        // shadow player completes; the idle that follows runs what completion queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 100));
        Host.idle();
    }

    @Test
    public void playPauseSeekAndStop() {
        Playlist playlist = tones();
        handOver(playlist);
        send(service.getPlayAction(), 0);

        assertEquals("Playing", lastState());
        // The state broadcast carries the item as a Parcelable; an asset tone's uri is its bare
        // file name.
        AudioItem item = last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("tone1.wav", item.uri);
        assertEquals("Tone 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The service also writes its playback state into the playlist it was given.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isPrepared() && !service.isStreaming());
        assertTrue(service.getDuration() > 0);

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused());

        send(service.getPlayAction(), -1);
        assertEquals("Playing", lastState());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // seekTo is called directly rather than by intent, so the looper is idled by hand before
        // POSITION_CHANGED is read.
        service.seekTo(500);
        Host.idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(500, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.isPrepared());
        // After STOP nothing is prepared, and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        Playlist playlist = tones();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The expected order is read through getUri after shuffling, so it follows whatever order
        // shuffle produced.
        playlist.shuffle();
        handOver(playlist);
        List<String> order = Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2));

        // PLAY with index 0 starts the first track of that order; Next, Next, Previous then land
        // on order positions 1, 2 and 1.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(order.get(1), service.getCurrentItem().uri);
        send(service.getNextAction(), -1);
        assertEquals(order.get(2), service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        assertEquals(order.get(1), service.getCurrentItem().uri);
        assertEquals("Playing", lastState());
        assertEquals(order.get(1), ((AudioItem) last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = tones();
        handOver(playlist);

        send(service.getPlayAction(), 0);
        playToEnd();
        // Before any repeat mode is set, the end of track 0 moves on to index 1 and playback
        // continues.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        // ONE_TRACK replays the same track, so the index stays at 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track, index 2, wraps to index 0.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, finishing the last track stops playback instead of wrapping.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableSourceEndsInError() {
        // A one-track playlist whose file is not among the assets, so its data source cannot be
        // read.
        handOver(new Playlist.PlaylistExpander(ID, "Missing").addTracks(new String[] { "missing.wav" },
                new String[] { "Missing" }, new String[] { "" }, new String[] { "AUDIO_FILE" }).build());
        send(service.getPlayAction(), 0);

        // The error text is the unable_to_play_track string formatted with the track's title.
        assertEquals(app.getString(R.string.unable_to_play_track, "Missing"), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
        assertFalse(service.isPrepared());
    }
}
