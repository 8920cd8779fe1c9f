/*
 * Holds one media item's metadata in a sparse array keyed by the consecutive KEY_* ints 0 to 18,
 * with values stored as boxed Integers or Strings. A record is built either from a few explicit
 * fields with placeholders for the rest, or by reading a Parcel in a fixed field order. Typed
 * getters cast the stored objects back. Two records match through equals when their process name
 * and URI are equal.
 */
package com.teltario.playto.multitask;

import android.os.Parcel;
import android.util.SparseArray;

public class MediaMetaData extends SparseArray<Object> {
	private final static String TAG = "MediaMetaData";
	/**
	 * Every key is an offset from KEY_BASE, so changing it shifts all keys; getKeyName's switch
	 * must stay in step with these values.
	 */
	public final static int KEY_BASE = 0;
	public final static int KEY_CID = KEY_BASE + 0;

	public final static int KEY_PROC_NAME = KEY_BASE + 1;
	public final static int KEY_URI = KEY_BASE + 2;
	public final static int KEY_STREAM_TYPE = KEY_BASE + 3;
	public final static int KEY_MIME_TYPE = KEY_BASE + 4;
	public final static int KEY_TITLE = KEY_BASE + 5;
	public final static int KEY_ALBUM = KEY_BASE + 6;
	public final static int KEY_ARTIST = KEY_BASE + 7;

	public final static int KEY_DURATION = KEY_BASE + 8; // video/audio duration

	public final static int KEY_FLAGS = KEY_BASE + 9; // bit flags below
	/**
	 * These are bit masks applied to the value stored at KEY_FLAGS, not keys; flags 3 means both
	 * DRM and portrait.
	 */
	public final static int KEY_FLAGS_IS_DRM = 1 << 0;
	public final static int KEY_FLAGS_IS_PORTRAIT = 1 << 1;

	public final static int KEY_AUDIO_CODEC = KEY_BASE + 10;
	public final static int KEY_AUDIO_CHANNEL_COUNT = KEY_BASE + 11;
	public final static int KEY_AUDIO_SAMPLING_RATE = KEY_BASE + 12;
	public final static int KEY_AUDIO_BITRATE = KEY_BASE + 13;

	public final static int KEY_VIDEO_CODEC = KEY_BASE + 14;
	public final static int KEY_VIDEO_FRAME_RATE = KEY_BASE + 15;
	public final static int KEY_VIDEO_BITRATE = KEY_BASE + 16;
	public final static int KEY_VIDEO_WIDTH = KEY_BASE + 17;
	public final static int KEY_VIDEO_HEIGHT = KEY_BASE + 18;

	/**
	 * Returns the label used by dump; any key outside 0 to 18, such as 19, gives "Unknown".
	 */
	public static String getKeyName(int key) {
		String keyName;
		switch (key) {
		case KEY_CID:
			keyName = "cid";
			break;
		case KEY_PROC_NAME:
			keyName = "processName";
			break;
		case KEY_URI:
			keyName = "uri";
			break;
		case KEY_STREAM_TYPE:
			keyName = "streamType";
			break;
		case KEY_MIME_TYPE:
			keyName = "mimeType";
			break;
		case KEY_TITLE:
			keyName = "title";
			break;
		case KEY_ALBUM:
			keyName = "album";
			break;
		case KEY_ARTIST:
			keyName = "artist";
			break;
		case KEY_DURATION:
			keyName = "duration";
			break;
		case KEY_FLAGS:
			keyName = "flags";
			break;
		case KEY_AUDIO_CODEC:
			keyName = "audioCodec";
			break;
		case KEY_AUDIO_CHANNEL_COUNT:
			keyName = "audioChannelCount";
			break;
		case KEY_AUDIO_SAMPLING_RATE:
			keyName = "audioSamplingRate";
			break;
		case KEY_AUDIO_BITRATE:
			keyName = "audioBitrate";
			break;
		case KEY_VIDEO_CODEC:
			keyName = "videoCodec";
			break;
		case KEY_VIDEO_FRAME_RATE:
			keyName = "videoFrameRate";
			break;
		case KEY_VIDEO_BITRATE:
			keyName = "videoBitrate";
			break;
		case KEY_VIDEO_WIDTH:
			keyName = "videoWidth";
			break;
		case KEY_VIDEO_HEIGHT:
			keyName = "videoHeight";
			break;
		default:
			keyName = "Unknown";
			break;
		}
		return keyName;
	}

	/**
	 * Recycles the Parcel after reading it, so the caller must not touch p after this call. The
	 * values are already copied into the array by then.
	 */
	public static MediaMetaData transformFrom(int cid, Parcel p) {
		Log.v(TAG, "transformFrom: " + cid);
		MediaMetaData media = new MediaMetaData(cid, p);
		media.dump();
		p.recycle();
		return media;
	}

	/**
	 * This overloads rather than overrides Object.equals, so collection lookups that call
	 * equals(Object) do not use it.
	 */
	public boolean equals(MediaMetaData media) {
        return (media != null)
            && getProcessName().equals(media.getProcessName())
            && getURI().equals(media.getURI());
    }

	/**
	 * SparseArray keeps keys sorted, so entries print in key order; %s prints a null value as
	 * "null".
	 */
	public void dump() {
		int key;
		Log.d(TAG, "dump ================================= ++ ");
		for (int i = 0; i < size(); i++) {
			key = keyAt(i);
			Log.d(TAG,
					String.format("%s: %s", getKeyName(key), get(key)));
		}
		Log.d(TAG, "dump ================================= -- ");
	}
	public MediaMetaData(String procName, int cid, String uri, String mime,
			String title, int width, int height) {
		Log.v(TAG, "MediaMetaData");
		// Fields not passed in get placeholders (-1 for numbers, "" for text, 0 for flags), so
		// every key from 0 to 18 ends up present.
		int streamType = -1;
		String album = "";
		String artist = "";
		int duration = -1;
		int flags = 0;
		String audioCodec = "";
		int audioChannelCount = -1;
		int audioSamplingRate = -1;
		int audioBitrate = -1;
		String videoCodec = "";
		int videoFrameRate = -1;
		int videoBitrate = -1;
		int videoWidth = -1;
		int videoHeight = -1;
		clear();
		put(KEY_CID, cid);
		put(KEY_PROC_NAME, procName);
		put(KEY_URI, uri);
		put(KEY_STREAM_TYPE, streamType);
		put(KEY_MIME_TYPE, mime);
		put(KEY_TITLE, title);
		put(KEY_ALBUM, album);
		put(KEY_ARTIST, artist);
		put(KEY_DURATION, duration);
		put(KEY_FLAGS, flags);
		put(KEY_AUDIO_CODEC, audioCodec);
		put(KEY_AUDIO_CHANNEL_COUNT, audioChannelCount);
		put(KEY_AUDIO_SAMPLING_RATE, audioSamplingRate);
		put(KEY_AUDIO_BITRATE, audioBitrate);
		put(KEY_VIDEO_CODEC, videoCodec);
		put(KEY_VIDEO_FRAME_RATE, videoFrameRate);
		put(KEY_VIDEO_BITRATE, videoBitrate);
		put(KEY_VIDEO_WIDTH, videoWidth);
		put(KEY_VIDEO_HEIGHT, videoHeight);
	}

	public MediaMetaData(int cid, Parcel in) {
		Log.v(TAG, "MediaMetaData");
		// An empty Parcel leaves the array with no entries, so every key lookup on this object
		// yields null.
		if (in.dataSize() == 0) {
			Log.e(TAG, "Parcel dataSize is zero");
			return;
		}
		String procName;
		String uri;
		int streamType;
		String mime;
		String title;
		String album;
		String artist;
		int duration;
		int flags;
		String audioCodec;
		int audioChannelCount;
		int audioSamplingRate;
		int audioBitrate;
		String videoCodec;
		int videoFrameRate;
		int videoBitrate;
		int videoWidth;
		int videoHeight;
		// Rewinds so reading starts at the first field wherever the writer left the position.
		in.setDataPosition(0);
		// The mix of readString and readInt must match the writer's order exactly; one mismatch
		// shifts every later field.
		procName = in.readString();
		uri = in.readString();
		streamType = in.readInt();
		mime = in.readString();
		title = in.readString();
		album = in.readString();
		artist = in.readString();
		duration = in.readInt();
		flags = in.readInt();
		audioCodec = in.readString();
		audioChannelCount = in.readInt();
		audioSamplingRate = in.readInt();
		audioBitrate = in.readInt();
		videoCodec = in.readString();
		videoFrameRate = in.readInt();
		videoBitrate = in.readInt();
		videoWidth = in.readInt();
		videoHeight = in.readInt();
		clear();
		// The cid comes from the argument, not the Parcel, which carries only the 18 other fields.
		put(KEY_CID, cid);
		put(KEY_PROC_NAME, procName);
		put(KEY_URI, uri);
		put(KEY_STREAM_TYPE, streamType);
		put(KEY_MIME_TYPE, mime);
		put(KEY_TITLE, title);
		put(KEY_ALBUM, album);
		put(KEY_ARTIST, artist);
		put(KEY_DURATION, duration);
		put(KEY_FLAGS, flags);
		put(KEY_AUDIO_CODEC, audioCodec);
		put(KEY_AUDIO_CHANNEL_COUNT, audioChannelCount);
		put(KEY_AUDIO_SAMPLING_RATE, audioSamplingRate);
		put(KEY_AUDIO_BITRATE, audioBitrate);
		put(KEY_VIDEO_CODEC, videoCodec);
		put(KEY_VIDEO_FRAME_RATE, videoFrameRate);
		put(KEY_VIDEO_BITRATE, videoBitrate);
		put(KEY_VIDEO_WIDTH, videoWidth);
		put(KEY_VIDEO_HEIGHT, videoHeight);
	}

	int getCID() {
		// Unboxes the stored Integer; all the int getters below do the same.
		return (Integer) get(KEY_CID);
	}

	String getProcessName() {

		return (String) get(KEY_PROC_NAME);
	}

	String getURI() {
		return (String) get(KEY_URI);
	}

	int getStreamType() {
		return ((Integer) get(KEY_STREAM_TYPE)).intValue();
	}

	String getMimeType() {
		return (String) get(KEY_MIME_TYPE);
	}

	String getTitle() {
		return (String) get(KEY_TITLE);
	}

	String getAlbum() {
		return (String) get(KEY_ALBUM);
	}

	String getArtist() {
		return (String) get(KEY_ARTIST);
	}

	int getDuration() {
		return ((Integer) get(KEY_DURATION)).intValue();
	}

	boolean isPortrait(){
		// Tests bit 1 of the flags: flags 2 gives true, flags 1 gives false.
		return (((Integer)get(KEY_FLAGS)).intValue() & KEY_FLAGS_IS_PORTRAIT) == 0? false : true;
	}

	boolean isDrm(){
		// Tests bit 0 of the flags: flags 1 or 3 gives true, flags 2 gives false.
		return (((Integer)get(KEY_FLAGS)).intValue() & KEY_FLAGS_IS_DRM) == 0 ? false : true;
	}

	String getAudioCodec() {
		return (String) get(KEY_AUDIO_CODEC);
	}

	int getAudioChannelCount() {
		return (Integer)get(KEY_AUDIO_CHANNEL_COUNT);
	}

	int getAudioSamplingRate() {
		return (Integer)get(KEY_AUDIO_SAMPLING_RATE);
	}

	int getAudioBitrate() {
		return (Integer)get(KEY_AUDIO_BITRATE);
	}

	String getVideoCodec() {
		return (String) get(KEY_VIDEO_CODEC);
	}

	int getVideoFrameRate(){
		return (Integer)get(KEY_VIDEO_FRAME_RATE);
	}

	int getVideoBitrate(){
		return (Integer)get(KEY_VIDEO_BITRATE);
	}

	int getVideoWidth(){
		return (Integer)get(KEY_VIDEO_WIDTH);
	}

	int getVideoHeight(){
		return (Integer)get(KEY_VIDEO_HEIGHT);
	}

}
