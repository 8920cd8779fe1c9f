/*
 * Produces a video thumbnail off the main thread: doInBackground opens the given path or http URL
 * with a MediaMetadataRetriever, takes one frame, and scales it down so its shorter side equals
 * the requested length. The retriever is kept in a field only for the length of one doInBackground
 * call, and releaseRetriever frees it on both the success and the data-source-failure paths.
 */
package com.teltario.playto.multitask;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/* Retrieve video thumbnail and scale to proper size.
 */
public class RetrieveThumbnailTask extends AsyncTask<Object, Void, Bitmap>{
	private static final String TAG = "RetrieveThumbnailTask";
	/* Implements
	 * 1. doInBackground
	 */
	private MediaMetadataRetriever      mRetriever=null;

	/**
	 * Releases and forgets the retriever if one is open, so a second call does nothing.
	 */
	private void releaseRetriever()
	{
		try {
			Log.v(TAG, "releaseRetriever");
			if ( mRetriever!=null ) {
				mRetriever.release();
				mRetriever = null;
			}
		}catch(Throwable t){
			// The cast inside rethrow is erased at runtime, so any Throwable from release, checked
			// or not, leaves this method unchanged and without a throws clause.
			throw rethrow(t);
		}
	}

	/* Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/** 		
	 * @param params 1st element: the media uri; optional 2nd element: the expected length of the shorter side.
	 */
	@Override
	protected Bitmap doInBackground(Object... params) {
		Log.v(TAG, "doInBackground ++");
		Bitmap scaledBitmap = null;
		int expectedImageLen=100;

		// Only one or two params are accepted; any other count skips all work, logs, and returns
		// null.
		if( 0<params.length && 2>=params.length ){
			String uri = (String)params[0];
			if( 1<params.length ){
				expectedImageLen=(Integer)params[1];
			}

			mRetriever = new MediaMetadataRetriever();
			Log.v(TAG, 
					String.format("retriever uri = %s, expected len = %d", 
							uri, expectedImageLen));

			try {
				// Addresses starting with "http" use the overload that takes request headers, here
				// an empty map.
				if (uri.startsWith("http")) {
					mRetriever.setDataSource(uri, new HashMap<String, String>());
				} else {
					mRetriever.setDataSource(uri);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDataSource error: " + e.toString());
				e.printStackTrace();
				releaseRetriever();
				return null;
			}

			// A negative time lets the retriever return whatever frame it considers
			// representative; if it returns null, no bitmap is made and null is returned.
			Bitmap bmp = mRetriever.getFrameAtTime(-1);
			if( null!=bmp ){
				int w, h;
				float exp_ratio;
				w = bmp.getWidth();
				h = bmp.getHeight();
				Log.v(TAG, 
						String.format("bitmap[ %d x %d ]", w, h));
				if( w < h ){ 
					exp_ratio=(float)(w)/expectedImageLen;
				}else{
					exp_ratio=(float)(h)/expectedImageLen;
				}	

				// A ratio at or below 1 means the shorter side is already no longer than
				// requested, so the frame is returned as is and never enlarged: 80x60 with length
				// 100 gives 0.6.
				if( exp_ratio<=1.0 ){
					// No need to scale!
					scaledBitmap = bmp;
					Log.v(TAG, "no need to scale");
				}else{
					/* Scale down so that the shorter side matches expectedImageLen. */
					int scaled_w, scaled_h;

					// Both sides are divided by the same ratio to keep the aspect: 1920x1080 with
					// length 100 gives ratio 10.8, so 178x100.
					scaled_w = Math.round((float)w/exp_ratio);
					scaled_h = Math.round((float)h/exp_ratio);
					Log.v(TAG, 
							String.format("scaledBitmap[ %d x %d ]", 
									scaled_w, scaled_h));
					scaledBitmap = Bitmap.createScaledBitmap(bmp, scaled_w, scaled_h, false );
				}
			}

			releaseRetriever();
			Log.v(TAG, "doInBackground --");
		}else{
			Log.e(TAG, String.format("invalid params.length %d, can not doInBackground", params.length));
		}

		return scaledBitmap;
	}

}
