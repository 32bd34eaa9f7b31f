/*
 * Launcher activity: it shows a header image and a list of five labels; a tap on one of the first
 * four opens the matching screen by class name after the interstitial step, and a tap on the fifth
 * runs the Market234206 intent.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;

/**
 * The launcher: opens the four playlist screens and the store link.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {
	private static final String[] SCREENS = { "Audio276085", "Audio276086", "Audio276087", "Audio276088" };
	/**
	 * LABELS has one more entry than SCREENS; its last label is the store link, the only position
	 * that falls past SCREENS.
	 */
	private static final int[] LABELS = { R.string.Audio276085_activity_title, R.string.Audio276086_activity_title,
			R.string.Audio276087_activity_title, R.string.Audio276088_activity_title, R.string.Market234206_title };
	private final InterstitialHelper interstitial = new InterstitialHelper();

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Glide.with(this).load(R.drawable.header).into((ImageView) findViewById(R.id.header));
		String[] labels = new String[LABELS.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = getString(LABELS[i]);
		}
		ListView entries = (ListView) findViewById(R.id.entries);
		entries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		entries.setOnItemClickListener(this);
		// Registered with the application Context here and unregistered with the same Context in
		// onDestroy.
		InterstitialHelperBase.registerReceiver(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		InterstitialHelperBase.unregisterReceiver(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < SCREENS.length) {
			// The class is looked up by name in the app's package: position 0 opens
			// getPackageName() + ".Audio276085".
			final Intent screen = new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]);
			// The Intent is final so that the Runnable can start it once the interstitial step is
			// done.
			interstitial.show(this, new Runnable() {
				@Override
				public void run() {
					startActivity(screen);
				}
			});
		} else {
			new Market234206().runIntent(this);
		}
	}
}
