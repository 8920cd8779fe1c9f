/*
 * Reads a fixed run of strings and ints from a Parcel into a sparse map keyed 0 to 17, and offers
 * typed getters over some of those keys. fromParcel() is the entry point: it builds the map, dumps
 * every entry to the debug log and then recycles the parcel, so the caller must not touch the
 * parcel afterwards.
 */
package com.teltario.playto.notification;

import android.os.Parcel;
import android.util.Log;
import android.util.SparseArray;

public final class MediaMetaData extends SparseArray<Object> {

	private MediaMetaData(Parcel parcel) {
		Log.v("MediaMetaData", "MediaMetaData");

		// An empty parcel leaves the map empty: the String getters then return null, and the int
		// getters throw a NullPointerException when they unbox null.
		int size = parcel.dataSize();
		if (size == 0)
			Log.e("MediaMetaData", "Parcel dataSize is zero");
		else {
			// Reading always starts from the beginning, and the read order and types must match
			// the writer exactly: 18 values, strings and ints interleaved, where one slip shifts
			// every later field.
			parcel.setDataPosition(0);

			String uri = parcel.readString();
			String path = parcel.readString();
			int streamType = parcel.readInt();
			String mime = parcel.readString();
			String title = parcel.readString();
			String album = parcel.readString();
			String artist = parcel.readString();
			int duration = parcel.readInt();
			int flags = parcel.readInt();

			String audioCodec = parcel.readString();
			int audioChannelCount = parcel.readInt();
			int audioSamplingRate = parcel.readInt();
			int audioBitrate = parcel.readInt();

			String videoCodec = parcel.readString();
			int videoFrameRate = parcel.readInt();
			int videoBitrate = parcel.readInt();
			int videoWidth = parcel.readInt();
			int videoHeight = parcel.readInt();

			clear();

			// Keys follow the read order, and the getters below rely on these numbers; for
			// example, getVideoHeight() reads key 17 and getUri() reads key 0.
			put(0, uri);
			put(1, path);
			put(2, streamType);
			put(3, mime);
			put(4, title);
			put(5, album);
			put(6, artist);
			put(7, duration);
			put(8, flags);

			put(9, audioCodec);
			put(10, audioChannelCount);
			put(11, audioSamplingRate);
			put(12, audioBitrate);

			put(13, videoCodec);
			put(14, videoFrameRate);
			put(15, videoBitrate);
			put(16, videoWidth);
			put(17, videoHeight);
		}
	}

	public final static MediaMetaData fromParcel(Parcel parcel) {
		Log.v("MediaMetaData", "transformFrom");

		MediaMetaData data = new MediaMetaData(parcel);

		Log.d("MediaMetaData", "dump ================================= ++ ");
		for (int i = 0; i < data.size(); i++) {
			int index = data.keyAt(i);
			// Stays "Unknown" only for keys outside 0 to 17, which the constructor never stores.
			String key = "Unknown";

			switch (index) {
			case 0:
				key = "uri";
				break;
			case 1:
				key = "path";
				break;
			case 2:
				key = "streamType";
				break;
			case 3:
				key = "mimeType";
				break;
			case 4:
				key = "title";
				break;
			case 5:
				key = "album";
				break;
			case 6:
				key = "artist";
				break;
			case 7:
				key = "duration";
				break;
			case 8:
				key = "flags";
				break;
			case 9:
				key = "audioCodec";
				break;
			case 10:
				key = "audioChannelCount";
				break;
			case 11:
				key = "audioSamplingRate";
				break;
			case 12:
				key = "audioBitrate";
				break;
			case 13:
				key = "videoCodec";
				break;
			case 14:
				key = "videoFrameRate";
				break;
			case 15:
				key = "videoBitrate";
				break;
			case 16:
				key = "videoWidth";
				break;
			case 17:
				key = "videoHeight";
				break;
			}

			Log.d("MediaMetaData",
					String.format("%s: %s", new Object[] { key, data.get(index) }));
		}
		Log.d("MediaMetaData", "dump ================================= -- ");

		// Returns the parcel to the system pool once all values have been copied into the map.
		parcel.recycle();

		return data;
	}

	public final String getAudioCodec() {
		return (String) get(9);
	}

	public final int getAudioSamplingRate() {
		// Each int getter casts to Integer and unboxes, so a missing key gives a
		// NullPointerException, not zero.
		return (Integer) get(11);
	}

	public final int getAudioBitrate() {
		return (Integer) get(12);
	}

	public final int getAudioChannelCount() {
		return (Integer) get(10);
	}

	public final String getMimeType() {
		return (String) get(3);
	}

	public final String getPath() {
		return (String) get(1);
	}

	public final String getTitle() {
		return (String) get(4);
	}

	public final String getUri() {
		return (String) get(0);
	}

	public final int getVideoHeight() {
		return (Integer) get(17);
	}

	public final int getVideoWidth() {
		return (Integer) get(16);
	}
}
