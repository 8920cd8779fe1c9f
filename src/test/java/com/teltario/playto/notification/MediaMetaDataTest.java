/*
 * Checks that MediaMetaData.fromParcel reads a parcel's values back in the order they were
 * written, asserting the string and int fields it decodes, including the audio and video ones.
 */
package com.teltario.playto.notification;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaMetaDataTest {

    @Test
    public void decodesFieldsInTheWritersOrder() {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("content://media/external/audio/media/7");
        parcel.writeString("/sdcard/Music/song.mp3");
        // Ints such as 3, 180000 and the zeros below are never asserted, but they must still be
        // written: the test expects fromParcel to read each slot in turn, so dropping one would
        // shift every later field onto the wrong value.
        parcel.writeInt(3);
        parcel.writeString("audio/mpeg");
        parcel.writeString("Song");
        parcel.writeString("Album");
        parcel.writeString("Artist");
        parcel.writeInt(180000);
        parcel.writeInt(0);
        parcel.writeString("mp3");
        parcel.writeInt(2);
        parcel.writeInt(44100);
        parcel.writeInt(320000);
        parcel.writeString("none");
        parcel.writeInt(0);
        parcel.writeInt(0);
        parcel.writeInt(640);
        parcel.writeInt(480);

        // The parcel is not rewound here; decoding starts straight after the last write.
        MediaMetaData data = MediaMetaData.fromParcel(parcel);

        assertEquals("content://media/external/audio/media/7", data.getUri());
        assertEquals("/sdcard/Music/song.mp3", data.getPath());
        assertEquals("audio/mpeg", data.getMimeType());
        assertEquals("Song", data.getTitle());
        assertEquals("mp3", data.getAudioCodec());
        assertEquals(2, data.getAudioChannelCount());
        assertEquals(44100, data.getAudioSamplingRate());
        assertEquals(320000, data.getAudioBitrate());
        assertEquals(640, data.getVideoWidth());
        assertEquals(480, data.getVideoHeight());
    }
}
