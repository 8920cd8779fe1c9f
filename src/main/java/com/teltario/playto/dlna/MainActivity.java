/*
 * Builds a single demo screen in code: a renderer list, a local media list, a seek bar and five
 * buttons stacked vertically. A DlnaController created in onCreate gets a listener whose
 * renderer-list callback refills the renderer list on the UI thread, while the other callbacks
 * only log. Tapping a media row looks up that row's content URI in mVecURI, reads its file path
 * and duration from the media store, hands both to the controller and starts a thread that polls
 * the playback position every 500 ms. onDestroy releases the controller and nulls the fields that
 * the poller and posted callbacks check before using them.
 */
package com.teltario.playto.dlna;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.teltario.DLNA.DMC.DMCConstData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Demo screen that lists renderers and local media, pushes a chosen item through DlnaController
 * and tracks playback with a polling seek bar.
 */
public class MainActivity extends Activity {
	private static final String TAG = "Main";

	/**
	 * Chooses which media store table queryLocalContent reads, video unless changed, and also
	 * gates the album and artist lookup in the content click handler.
	 */
	private String mContentTag = DMCConstData.DLNA_VIDEO_CONTENT_SHORTCUT;

	private ListView renderLV = null;
	private ListView contentLV = null;
	private SeekBar mSeekBar = null;
	private Thread mSeekBarThread = null;
	private DlnaController mDLNAController = null;	
	/**
	 * Content URIs from the last query, in the same order as the rows of contentLV, so a row
	 * position indexes straight into it; null until the first query that returns a cursor.
	 */
	private List<String> mVecURI = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only onDmrListUpdated touches views, and it does so through runOnUiThread, so the
		// adapter is set on the UI thread whatever thread calls it.
		mDLNAController = new DlnaController(this, new DlnaListener() {
			@Override
			public void onDmsListUpdated() {
				Log.v(TAG, "onDMSListUpdate");
			}

			@Override
			public void onDmrListUpdated() {
				Log.v(TAG, "onDMRListUpdate");

				if (mDLNAController != null) {
					// A null name list skips the refresh and leaves the earlier entries on screen;
					// the posted Runnable fetches the list again when it runs.
					if (mDLNAController.getDMRNameList() != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// onDestroy may have cleared the fields since this was posted.
								if (renderLV != null && mDLNAController != null) {
									renderLV.setAdapter(new ArrayAdapter<String>(MainActivity.this,
											android.R.layout.simple_list_item_1, mDLNAController.getDMRNameList()));
								}
							}
						});
					}
				}
			}

			@Override
			public void onError(String mimeType, int errCode) {
				Log.v(TAG, "onDMRError: " + errCode);
			}

			@Override
			public void onDmrUnavailable() {
				Log.v(TAG, "onDMRRemoved");
			}

			@Override
			public void onInternetMediaPrepared() {
				Log.v(TAG, "onDMRVideoBuffering");
			}

			@Override
			public void onDmrPlaying(String mimeType) {
				Log.v(TAG, "onDMRPlayed");
			}

			@Override
			public void onPrepared() {
				Log.v(TAG, "onDMRPrepared");
			}

			@Override
			public void onSeekComplete() {
				Log.v(TAG, "onDMRSeekCompleted");
			}

			@Override
			public void onPlaybackComplete() {
				Log.v(TAG, "onDMRPlaybackCompleted");
			}

			@Override
			public void onRendererCapability(boolean canMute, boolean canSetVolume, boolean canSeek) {
				Log.v(TAG, "onDMRCapability");
			}

			@Override
			public void onServiceDied() {
				Log.e(TAG, "onDLNAServiceDied");
			}

			@Override
			public void onLocalPhotoPrepared() {
				Log.v(TAG, "onDMRPhotoBuffering");
			}

			@Override
			public void onDmrStopped(String mimeType) {
				Log.v(TAG, "onDMRStopped");
			}
		}, true);

		initListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The controller is released first and then nulled, so listener callbacks and the polling
		// thread see null and stop using it.
		mDLNAController.release();
		mDLNAController = null;
		renderLV = null;
		contentLV = null;
		mSeekBar = null;
		System.gc();
	}
	
	private void initListView() {
		renderLV = new ListView(this);
		renderLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Log.d(TAG, "click render[" + pos + "]");
				// The tap position is passed as is, so it relies on the adapter rows keeping the
				// order of the names the controller returned.
				mDLNAController.selectDMR(pos);
			}

		});

		contentLV = new ListView(this);
		contentLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Log.d(TAG, "click content[" + pos + "]");
				
				// Needs a prior query; mVecURI and the adapter rows come from the same cursor, so
				// pos picks the matching URI.
				String uri = mVecURI.get(pos);
				String path = getPath(uri);
				// Image rows yield -1 here, and that value goes unchanged into prepareLocalUri and
				// the seek bar maximum.
				int durationMs = getDuration(uri);

				// This compares references, not contents; it works only because both sides are the
				// same string constant.
				if (mContentTag != DMCConstData.DLNA_PHOTO_CONTENT_SHORTCUT) {
					String album = getAlbum(uri);		
					String artist = getArtist(uri);
					
					Log.e(TAG, "album = " + album);
					Log.e(TAG, "artist = " + artist);
				}

				mDLNAController.prepareLocalUri(path, durationMs);

				// The bar's scale becomes the item's duration, for example 0 to 90000 for a 90000
				// ms clip.
				turnOnSeekBar(durationMs);
			}
		});

		mSeekBar = new SeekBar(MainActivity.this);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the poller's setProgress calls arrive with fromUser false,
				// so they never turn into seeks.
				if (fromUser) {
					mDLNAController.seekTo(progress);
				}
			}
		});

		Button refreshBtn = new Button(this);
		refreshBtn.setText("refreshBtn");
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties the list at once; the new renderer names arrive later through
				// onDmrListUpdated.
				clearListView(renderLV);

				mDLNAController.refreshAllDevices();
			}
		});

		Button queryLocalFileBtn = new Button(this);
		queryLocalFileBtn.setText("queryLocalFileBtn");
		queryLocalFileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryLocalContent(mContentTag);
			}
		});

		Button playBtn = new Button(this);
		playBtn.setText("playBtn");
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDLNAController.start();
			}
		});

		Button pauseBtn = new Button(this);
		pauseBtn.setText("pauseBtn");
		pauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDLNAController.pause();
			}
		});

		Button testBtn = new Button(this);
		testBtn.setText("testInternetVideo");
		testBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mDLNAController.testInternetPhotoViaPushBuffer();
			}
		});

		// Views stack top to bottom in the order added; the two lists get their real sizes later
		// in onWindowFocusChanged.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
        layout.addView(renderLV);
		layout.addView(contentLV);
		layout.addView(mSeekBar);
		layout.addView(refreshBtn);
		layout.addView(queryLocalFileBtn);
		layout.addView(playBtn);
		layout.addView(pauseBtn);
		layout.addView(testBtn);

		setContentView(layout);	
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v(TAG, "onWindowFocusChanged = " + hasFocus);

		super.onWindowFocusChanged(hasFocus);

		// Set view's width and height dynamically
		View contentView = findViewById(android.R.id.content);
		contentView.getWidth();

		ViewGroup.LayoutParams lp = renderLV.getLayoutParams();
		lp.width = contentView.getWidth();
		lp.height = contentView.getHeight() / 5;
		renderLV.setLayoutParams(lp);

		lp = contentLV.getLayoutParams();
		lp.width = contentView.getWidth();
		lp.height = contentView.getHeight() / 4;
		contentLV.setLayoutParams(lp);
	}// onWindowFocusChanged

	/**
	 * The polling thread is created at most once per activity and started only when it is not
	 * running, so later calls just reset the bar's range and position.
	 */
	private void turnOnSeekBar(final int durationMs) {
		Log.v(TAG, "turnOnSeekBar");

		mSeekBar.setMax(durationMs);
		mSeekBar.setProgress(0);

		if (mSeekBarThread == null) {
			mSeekBarThread = new Thread() {
				@Override
				public void run() {
					// The loop ends only after onDestroy clears either field; a posted Runnable
					// that runs after that finds them null and does nothing.
					while (mSeekBar != null && mDLNAController != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mSeekBar != null && mDLNAController != null) {
									// The position is read on the UI thread once per tick, about
									// twice a second.
									mSeekBar.setProgress(mDLNAController.getCurrentPosition());
								}
							}
						});
						try {
							// Half a second between polls; an interrupt is logged and the loop
							// carries on.
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		}
		if (mSeekBarThread.isAlive() == false) {
			Log.v(TAG, "mSeekBarThread.start()");
			mSeekBarThread.start();
		}
	}

	/**
	 * Picks the media store table by tag, then walks the cursor twice: the first pass builds
	 * mVecURI from row ids, and the second builds the display names shown in contentLV, so both
	 * lists keep the same row order. A null cursor leaves the old list and adapter in place.
	 */
	private void queryLocalContent(String contentTag) {
		Uri mediaUri;
		String id;
		if (DMCConstData.DLNA_MUSIC_CONTENT_SHORTCUT.equals(contentTag)) {
			mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			id = MediaStore.Audio.Media._ID;
		} else if (DMCConstData.DLNA_PHOTO_CONTENT_SHORTCUT.equals(contentTag)) {
			mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			id = MediaStore.Images.Media._ID;
		} else {// VIDEO IS DEFAULT
			mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			id = MediaStore.Video.Media._ID;
		}
		Cursor c = getContentResolver().query(mediaUri, null, null, null, null);
		if (c != null) {
			if (mVecURI != null) {
				mVecURI.clear();
				mVecURI = null;
			}
			mVecURI = new ArrayList<String>();

			int IDIdx = c.getColumnIndexOrThrow(id);
			c.moveToFirst();// start
			for (int i = 0; i < c.getCount(); i++) {
				// Appends the row id to the table URI, so _ID 42 becomes the table URI followed by
				// /42.
				Uri uri = ContentUris.withAppendedId(mediaUri, c.getInt(IDIdx));

				mVecURI.add(uri.toString());

				c.moveToNext();
			}

			List<String> vecPath = new ArrayList<String>();
			c.moveToFirst();// re-start
			for (int i = 0; i < c.getCount(); i++) {
				// DISPLAY_NAME comes from the shared media columns and names the same column in
				// the audio, image and video tables, so the Images constant serves all three.
				int idx = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				vecPath.add(c.getString(idx));

				c.moveToNext();
			}

			contentLV.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vecPath));

			c.close();
		}
	}

	private void clearStringArrayList(ArrayList<String> arraylist) {
		if (arraylist != null) {
			arraylist.clear();
		}
	}

	private void clearListView(ListView lv) {
		// An empty adapter, not null, so the list stays bound to an adapter while it shows no
		// rows.
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[0]));
	}

	/**
	 * Queries the single item URI and returns its DATA column; it expects the query to return a
	 * cursor with at least one row.
	 */
	private String getPath(String uri) {
		String path;

		Uri mUri = Uri.parse(uri);
		Cursor c = getContentResolver().query(mUri, null, null, null, null);

		int DataIdx = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		c.moveToFirst();
		path = c.getString(DataIdx);
		c.close();
		Log.e(TAG, "path=" + path);
		return path;
	}

	/**
	 * Returns -1 when the MIME type starts with image, otherwise the DURATION column cast to int,
	 * so 3661000 stays 3661000.
	 */
	private int getDuration(String uri) {
		int duration = -1;

		Uri mUri = Uri.parse(uri);
		Cursor c = getContentResolver().query(mUri, null, null, null, null);
		
		c.moveToFirst();
		int mimeTypeIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);		
		if (!c.getString(mimeTypeIndex).startsWith("image")) {
			int DurationIndex = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);			
			duration = (int) c.getLong(DurationIndex);
			Log.e(TAG, "duration=" + duration);
		}
		c.close();
		
		return duration;
	}

	/**
	 * Reads the ALBUM column from the item's own row; it is called only when the content tag is
	 * not the photo tag.
	 */
	private String getAlbum(String uri) {		
		Uri mUri = Uri.parse(uri);
		Cursor c = getContentResolver().query(mUri, null, null, null, null);
		
		c.moveToFirst();
		int mimeTypeIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
		c.getString(mimeTypeIndex);
		
		int DurationIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);			
		String album = c.getString(DurationIndex);
		c.close();
		return album;
	}
	
	private String getArtist(String uri) {		
		Uri mUri = Uri.parse(uri);
		Cursor c = getContentResolver().query(mUri, null, null, null, null);
		
		c.moveToFirst();
		int mimeTypeIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		c.getString(mimeTypeIndex);
		
		int DurationIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);			
		String artist = c.getString(DurationIndex);
		c.close();
		return artist;
	}
}
