/*
 * Pairs one media record with one display record in public, reassignable fields.
 */
package com.teltario.playto.multitask;

public class MediaBundle {
	public MediaMetaData mMedia;
	public DisplayMetaData mDisplay;
	public MediaBundle(MediaMetaData media, DisplayMetaData display){
		mMedia = media;
		mDisplay = display;
	}
}
