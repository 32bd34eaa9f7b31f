/*
 * Shared Robolectric helpers for the app's tests. launch starts the manifest's launcher activity,
 * and idle and await pump the main looper with short sleeps so other threads can post work.
 * layOut, collectTexts and savePng measure a screen at 480 by 800, read it and render it.
 * OwnServices shadows the context so that each of the app's services is built once per test
 * application and receives start and bind calls through the main looper. mediaDurations gives
 * Robolectric's MediaPlayer shadow WAV-based lengths, and mountMedia with MediaProvider supplies
 * mounted storage and a minimal media store.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Map;

/** Robolectric's part of the host, shared by the runner (Start) and the tests: starts the app as a launcher does. */
final class Host {
	private Host() {
	}

	/** Starts the manifest's MAIN/LAUNCHER activity and brings it to the screen. */
	static Activity launch() throws ClassNotFoundException {
		// Restricting the intent to this package picks the app's own launcher activity even if
		// other apps declare one.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and visible before the final
		// idle.
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		idle();
		return activity;
	}

	/** Runs what the main thread and the app's worker threads have queued, for a short while. */
	static void idle() {
		// Ten rounds of idling, each followed by a 20 ms sleep, give about 200 ms for work posted
		// from other threads to land; the last idle then runs it.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread and waits for the app's workers until condition holds (10 s at most). */
	static void await(BooleanSupplier condition) {
		await(condition, "timed out");
	}

	static void await(BooleanSupplier condition, Object message) {
		// The deadline is 10 s from now. The condition is checked before each round, so one that
		// already holds returns without idling.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(message);
			}
			idle();
		}
	}

	/** Lays the screen out at a phone's size. */
	static View layOut(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the root to 480 by 800 pixels, whatever size it asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	static void collectTexts(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped with its whole subtree, so only visible, non-empty
		// texts are collected, in depth-first order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static void savePng(Activity activity, File file) throws IOException {
		View root = layOut(activity);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The part of the host Robolectric leaves out for the app's own services (set for every test
	 * in robolectric.properties): a service the app starts or binds is created once
	 * (Robolectric.buildService), started intents reach its onStartCommand and a bind hands its
	 * binder to the connection, both from the main looper as on a device.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class OwnServices extends ShadowContextImpl {
		/**
		 * Live service instances by class name, cleared when the test application changes.
		 */
		private static final Map<String, Service> services = new HashMap<String, Service>();
		private static Application app;
		/**
		 * Counts start requests across all services, so each onStartCommand gets a distinct,
		 * rising startId.
		 */
		private static int lastStartId;

		/** The running instance of the app's own service the intent names, created on first use; else null. */
		static Service service(Intent intent) {
			// Each test gets its own application instance, so a different one means the cached
			// services belong to a finished test.
			if (app != RuntimeEnvironment.getApplication()) {
				// A new test's application: the services of the last one are gone.
				app = RuntimeEnvironment.getApplication();
				services.clear();
			}
			ComponentName component = intent.getComponent();
			// An intent with no explicit component, or one naming another package, returns null
			// and falls back to Robolectric's own handling.
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				return null;
			}
			Service service = services.get(component.getClassName());
			if (service == null) {
				try {
					// onCreate called directly: the controller's create() would also run the main
					// looper, inside the caller's lifecycle method (e.g. a start request posted in
					// onCreate handled before onStart has registered the receiver of its answer).
					service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).get();
					service.onCreate();
				} catch (ClassNotFoundException e) {
					return null;
				}
				services.put(component.getClassName(), service);
				// The media hooks are installed again whenever a service is created, so they are
				// in place before that service sets up a player.
				mediaDurations();
			}
			return service;
		}

		@Implementation
		protected ComponentName startService(final Intent intent) {
			final Service service = service(intent);
			if (service == null) {
				return super.startService(intent);
			}
			// The id is taken at call time, so ids follow the order of startService calls even
			// though delivery is deferred.
			final int startId = ++lastStartId;
			// Delivery is posted rather than direct, so onStartCommand runs only when the main
			// looper is idled, after the caller's own method has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					service.onStartCommand(intent, 0, startId);
				}
			});
			return intent.getComponent();
		}

		@Implementation
		protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
			Service service = service(intent);
			if (service == null) {
				return super.bindService(intent, connection, flags);
			}
			// onBind runs at once, but the connection learns of the binder only when the main
			// looper runs the posted callback.
			final IBinder binder = service.onBind(intent);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					connection.onServiceConnected(intent.getComponent(), binder);
				}
			});
			return true;
		}
	}

	/** Durations of the file descriptors MediaPlayer was given, by their data source key. */
	private static final Map<String, Integer> fdDurations = new HashMap<String, Integer>();

	/**
	 * Stands in for the device's decoder: each data source gets the duration its WAV header gives
	 * (a source with no such header plays on until stopped); one that cannot be read is unplayable,
	 * so setDataSource throws.
	 */
	static void mediaDurations() {
		// Robolectric keys a file-descriptor source by the string this transform returns. The
		// header is read here, while the descriptor is at hand, and the duration is stored under
		// that same key.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				// The key combines descriptor and offset, so two sources in one file at different
				// offsets get different keys.
				String key = fd + "@" + offset;
				try {
					byte[] header = new byte[44];
					// A positional read of the 44 bytes a canonical WAV header spans, starting at
					// the source's offset.
					new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(header), offset);
					fdDurations.put(key, duration(header));
				} catch (IOException e) {
					// An unreadable descriptor leaves no duration. get then tries to open the
					// fd@offset key as a file path, that fails, and it returns null.
					fdDurations.remove(key);
				}
				return key;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// The source keeps its key in the private field dataSource, which is read by
				// reflection.
				String key = ReflectionHelpers.getField(source, "dataSource");
				Integer duration = fdDurations.get(key);
				if (duration == null) {
					// Sources given by path or URL are read here: a key containing :// is opened
					// as a URL, anything else as a file.
					try (InputStream in = key.contains("://") ? new URL(key).openStream() : new FileInputStream(key)) {
						byte[] header = new byte[44];
						new DataInputStream(in).readFully(header);
						duration = duration(header);
					} catch (IOException e) {
						// A null MediaInfo is what makes this source unplayable.
						return null;
					}
				}
				return info(duration);
			}
		});
	}

	/** What the shadow player plays: a source with no length (-1) never completes, as on a device. */
	static ShadowMediaPlayer.MediaInfo info(int duration) {
		// A known length, including 0, plays for that many ms.
		if (duration >= 0) {
			return new ShadowMediaPlayer.MediaInfo(duration, 0);
		}
		ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
		live.duration = -1;
		return live;
	}

	/**
	 * Duration in ms of a canonical WAV header's data; -1, as a device gives for a live stream, for
	 * a stream with no length (data size 0xFFFFFFFF) or anything else.
	 */
	static int duration(byte[] header) {
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// Returns -1 when the header is not RIFF/WAVE, when the byte rate at offset 28 is not
		// positive, or when the data size at offset 40 is 0xFFFFFFFF, which reads as the int -1.
		if (!new String(header, 0, 4).equals("RIFF") || !new String(header, 8, 4).equals("WAVE") || b.getInt(28) <= 0
				|| b.getInt(40) == -1) {
			return -1;
		}
		// The data size is widened as unsigned before multiplying, so a size above the int range
		// does not turn negative. For example, 88200 bytes at 44100 bytes per second gives 2000
		// ms.
		return (int) ((b.getInt(40) & 0xFFFFFFFFL) * 1000 / b.getInt(28));
	}

	/** Mounts external storage and installs a media provider, as a device has them. */
	static void mountMedia() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaProvider under MediaStore's authority, so content URIs of the media store
		// reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** STAND-IN for the device's media provider: keeps the rows inserted, gives a row's MIME type and opens its file back. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows in insertion order; a row's id is its index plus one.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			// Stores a copy, so later changes by the caller to values do not alter the stored row.
			rows.add(new ContentValues(values));
			// Ids start at 1: the first insert gets id 1 and the third gets id 3.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		private synchronized ContentValues row(Uri uri) {
			// Maps an id back to an index, id 1 to row 0; an id that was never inserted throws
			// from the list.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public String getType(Uri uri) {
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the file named in the row's DATA column read-only, whatever mode was asked
			// for.
			return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// query returns no cursor, and update and delete change nothing, reporting zero rows.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
