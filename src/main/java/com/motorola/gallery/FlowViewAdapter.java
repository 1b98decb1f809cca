package com.motorola.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;

/**
 * FlowViewAdapter provide a way for you to map your images to ImageViews (or
 * more precisely to TextureMaps for OpenGl ES in our case)
 *
 */
public abstract class FlowViewAdapter {

	protected static int ID_LOADING_ICON = R.drawable.ic_sysbar_running;
	protected static int COLOR_LOADING_ICON = 0xFF87878C;
	protected Context mContext;

	protected Handler mHandler;
	protected volatile boolean mDone;
	protected volatile boolean mPause;
	protected ArrayList<Thread> mDecodeThreads = new ArrayList<Thread>();
	protected ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();
	protected ArrayList<Thread> mMiniDecodeThreads = new ArrayList<Thread>();
	protected ArrayList<WorkItem> mMiniQueue = new ArrayList<WorkItem>();
	protected boolean mStepLoading = false;
	protected int mMiniThreadCount = 1;
	protected int mThreadCount = 1;
	
	protected Bitmap mMissingImageThumbnailBitmap;
	protected Bitmap mMissingVideoThumbnailBitmap;
	protected Bitmap mVideoOverlay;
	protected Bitmap mPlaceholder = null;
	
	protected Paint mGridPainter = new Paint();
	
	protected Drawable mFrameGalleryMask = null;
	
	boolean m3DEnabled;
	
	boolean mDataInvalid = false;
	
	/**
	 * Set if the View is in 3D mode and reinitialize the adapter.
	 * @param is3DEnabled Is the FlowView is in 3D mode?
	 */
	public void set3DEnabled(boolean is3DEnabled){
		m3DEnabled = is3DEnabled;
		init();
	}

	
	/*
	 * Number of items in the adapter
	 */
	abstract int getCount();
	
	/*
	 * Are there any items? This is used to short circuit potentially expensive
	 * operations which can be skipped if there is nothing to do.
	 */
	abstract boolean isEmpty();
	
	/*
	 * An abstract item for loading the thumbnails of an image or a video
	 */
	abstract protected class WorkItem {
		int mTag;
		int mWidth;
		int mHeight;
		boolean mPostBack;
		LoadedCallback mOnLoadedRunnable;
		
		boolean mBadMini = false;
		boolean mBadThumb = false;

		/**
		 * Get the mini thumbnail for the equivalent full-sized thumbnail.
		 * @return The mini thumbnail.
		 */
		abstract Bitmap getMiniThumb();

		/**
		 * Get the full-sized thumbnail for this currentItem.
		 * @return The thumbnail.
		 */
		abstract Bitmap getThumbBitmap();

		/**
		 * Get the placeholder image used when the real image is being loaded.
		 * @return The placeholder image.
		 */
		abstract Bitmap getPlaceholder(int width, int height);

		/**
		 * Both error bitmaps are decoded once and then shared by every caller until
		 * recycleBitmaps() frees them, so callers must not recycle what this returns.
		 */
		protected Bitmap getErrorBitmap(boolean isVideo) {
			Bitmap b;
			if(isVideo){
				GLog.e("FlowViewAdapter", "get error bitmap for video");
				if (mMissingVideoThumbnailBitmap == null) {
					mMissingVideoThumbnailBitmap = BitmapUtil.decodeResource(mContext.getResources(),
							R.drawable.ic_vidicon_no_thumbnail);
				}
				
				b = mMissingVideoThumbnailBitmap;
			} else {
				GLog.e("FlowViewAdapter", "get error bitmap for image");
				if (mMissingImageThumbnailBitmap == null) {
					mMissingImageThumbnailBitmap = BitmapUtil.decodeResource(mContext.getResources(),
							R.drawable.ic_baddecode);
				}
				
				b = mMissingImageThumbnailBitmap;
			}
			return b;
		}
		
		protected Bitmap transform(Bitmap source, boolean isVideo, boolean keepSize) {
			return transform(source, isVideo, keepSize, mWidth, mHeight);
		}

		/**
		 * A width or height of 0 falls back to the item's own mWidth and mHeight. The result is
		 * always a new bitmap and source is never recycled here.
		 */
		protected Bitmap transform(Bitmap source, boolean isVideo, boolean keepSize, int width, int height) {
			Bitmap b;
			
			int targetWidth, targetHeight;
			if (width == 0 || height == 0) {
				targetWidth = mWidth;
				targetHeight = mHeight;
			} else {
				targetWidth = width;
				targetHeight = height;
			}
			
			int deltaX = source.getWidth() - targetWidth;
			int deltaY = source.getHeight() - targetHeight;
			if (deltaX != 0 || deltaY != 0) {
				boolean letterBox = false;
				// Letterboxing applies only when the source is smaller than the target in both
				// dimensions.
				if (deltaX < 0 && deltaY < 0) {
					letterBox = true;
				}
				// Images are scaled and cropped unless they are smaller both ways and keepSize is
				// set. Videos always take the centered-draw branch below.
				if (!isVideo && (!letterBox || !keepSize)) {
					//scale approach
					Matrix scaler = new Matrix();
					float w = source.getWidth();
					float h = source.getHeight();
					float arW = w/h;
					float arT = (float)targetWidth / (float)targetHeight;
					// Scale on the side that will not be cropped. For a 400x200 source and a
					// 100x100 target, 2.0 > 1.0, so scaleF = 100/200 = 0.5, giving 200x100, which
					// is then cropped to x 50..150.
					if(arW > arT) {
						//crop edges of image ==> scale on the height
						//get our scale factor
						float scaleF = (float)targetHeight / h;
						// Factors from 0.9 to 1.0 skip the resample and leave the extra pixels to
						// the crop. For a 105x100 source and a 100x100 target, scaleF is 0.95, so
						// the image is only cropped.
						if(scaleF < 0.9F || scaleF > 1.0F) { //make sure it is big enough to care, threshold based
							scaler.setScale(scaleF, scaleF);
						} else {
							scaler = null;
						}
					} else {
						//lose top of image ==> scale on width
						float scaleF = (float)targetWidth / w;
						if(scaleF < 0.9F || scaleF > 1.0F) {
							scaler.setScale(scaleF, scaleF);
						} else {
							scaler = null;
						}
					}
					Bitmap scaled;
					if(scaler != null) {
						scaled = Bitmap.createBitmap(source, 0,0, source.getWidth(), source.getHeight(), scaler, true);
					} else { //no scale required
						scaled = source;
					}
					int scaledWidth = scaled.getWidth();
					int scaledHeight = scaled.getHeight();
					//now crop!
					int scX = Math.max(0, scaledWidth - targetWidth);
					int scY = Math.max(0, scaledHeight - targetHeight);
					b = Bitmap.createBitmap(scaled, scX / 2, scY / 2, targetWidth,
							targetHeight);
					// Only the scaled intermediate is recycled, never the caller's source.
					if(scaler != null) {
						BitmapUtil.recycleBitmap(scaled);
					}
				} else {
					b = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
					b.eraseColor(Color.BLACK);
					Canvas c = new Canvas(b);
					// A dimension where the source is larger is center-cropped. One where it is
					// smaller is centered on black. For a 60x40 source and a 100x100 target, s =
					// (0,0,60,40) and d = (20,30,80,70).
					int halfDx = Math.max(0, deltaX / 2);
					int halfDy = Math.max(0, deltaY / 2);
					Rect s = new Rect(halfDx, halfDy, halfDx + Math.min(targetWidth,
							source.getWidth()), halfDy + Math.min(targetHeight,
							source.getHeight()));
					int cX = (targetWidth - s.width()) / 2;
					int cY = (targetHeight - s.height()) / 2;
					Rect d = new Rect(cX, cY, targetWidth - cX, targetHeight - cY);
					c.drawBitmap(source, s, d, null);
					// No play overlay is drawn when the thumbnail already failed to load.
					if (isVideo && !mBadThumb) {
						if(mVideoOverlay == null) {
							mVideoOverlay = BitmapUtil.decodeResource(mContext.getResources(), R.drawable.ic_vidicon);
						}
						int VICwidth = mVideoOverlay.getWidth();
						int VICheight = mVideoOverlay.getHeight();
						int VICleft = (b.getWidth() / 2) - (VICwidth / 2);
						int VICtop = (b.getHeight() / 2) - (VICheight / 2);
						c.drawBitmap(mVideoOverlay, VICleft, VICtop, null);
					}
				}
			} else {
				// The sizes are equal, but a mutable RGB_565 copy is still returned so the output
				// never aliases source.
				b = source.copy(Bitmap.Config.RGB_565, true);
			}
			return b;
		}
	}
	
	protected abstract void init();
	
	/*
	 * Setup a suspend to workers
	 */
	void pause() {
		GLog.v("FlowViewAdapter", "pause() >>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		mPause = true;
	}

	/*
	 * Resume from the pause state
	 */
	void resume() {
		GLog.v("FlowViewAdapter", "resume() <<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		mPause = false;
		if (mMiniDecodeThreads.size() > 0) {
			synchronized (mMiniQueue) {
				mMiniQueue.notifyAll();
			}
		}
		if (mDecodeThreads.size() > 0) {
			synchronized (mQueue) {
				mQueue.notifyAll();
			}
		}
	}
	
	/**
	 * mDone is set before notifying so that woken workers leave their loop. This call blocks until
	 * every worker ends, and only then are the shared bitmaps recycled.
	 */
	void stop() {
		GLog.v("FlowViewAdapter", "stop() >>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		synchronized (mDecodeThreads) {
			mDone = true;
		}
		mPause = false;
		synchronized (mQueue) {
			mQueue.notifyAll();
		}
		Thread t;
		while (mDecodeThreads.size() > 0) {
			t = mDecodeThreads.get(0);
			try {
				t.join();
			} catch (InterruptedException e) {
				// If the join is interrupted, the worker is interrupted and still dropped from the
				// list.
				t.interrupt();
			}
			mDecodeThreads.remove(0);
		}
		synchronized (mMiniQueue) {
			mMiniQueue.notifyAll();
		}
		while (mMiniDecodeThreads.size() > 0) {
			t = mMiniDecodeThreads.get(0);
			try {
				t.join();
			} catch (InterruptedException e) {
				t.interrupt();
			}
			mMiniDecodeThreads.remove(0);
		}
		
		recycleBitmaps();
	}
	
	/**
	 * Starts workers only when none exist, resetting mDone and mPause, which also affects the big
	 * workers.
	 */
	void startMini() {
		GLog.v("FlowViewAdapter", "start mini() <<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		synchronized (mMiniDecodeThreads) {
			if (mMiniDecodeThreads.size() <= 0) {
				mDone = false;
				mPause = false;
				for (int i = 0; i < mMiniThreadCount; i++) {
					Thread t = new Thread(new Runnable() {
						private static final String TAG = "Mini-Load-Thread";
						@Override
						public void run() {
							while (!mDone) {
								synchronized (mMiniQueue) {
									if (mPause) {
										try {
											mMiniQueue.wait();
										} catch (InterruptedException e) {
											// Let it continue
										}
									}
								}
								// After a wait, currentItem stays null, so the loop re-checks
								// mDone before taking work.
								WorkItem currentItem = null;
								synchronized (mMiniQueue) {
									if (mMiniQueue.size() > 0) {
										currentItem = mMiniQueue.remove(0);
									} else if (!mDone) {
										try {
											mMiniQueue.wait();
										} catch (InterruptedException e) {
											// Let it continue
										}
									}
								}
								if (currentItem != null) {
									final Bitmap b = currentItem.getMiniThumb();
									// A missing mini thumbnail skips both the callback and step
									// loading for this item.
									if (b == null) {
										GLog.e(TAG, "unable to read mini thumbnail for ");
										continue;
									}
									if (currentItem.mOnLoadedRunnable != null) {
										if (currentItem.mPostBack) {
											final WorkItem loadedItem = currentItem;
											// Callbacks are not posted once stopping has begun,
											// but runnables already posted can still run.
											if (!mDone) {
												mHandler.post(new Runnable() {
													public void run() {
														loadedItem.mOnLoadedRunnable.run(b, loadedItem.mBadMini);
													}
												});
											}
										} else {
											currentItem.mOnLoadedRunnable.run(b, currentItem.mBadMini);
										}
									}
									// In step loading the same item is requeued for its full
									// thumbnail, starting the big workers if needed, but not once
									// stop() has begun: startBig would clear mDone. contains()
									// keeps it from being queued twice.
									if (mStepLoading) {
										synchronized (mDecodeThreads) {
											if (!mDone) {
												startBig();
											}
										}
										synchronized (mQueue) {
											if (!mQueue.contains(currentItem)) {
												mQueue.add(currentItem);
											}
											mQueue.notifyAll();
										}
									}
								}
							}
							// Work left over at shutdown is discarded.
							synchronized (mMiniQueue) {
								if (mMiniQueue.size() > 0) {
									mMiniQueue.clear();
								}
							}
						}
					});
					t.setName(this.getClass().getSimpleName() + "-Mini-" + i);
					mMiniDecodeThreads.add(t);
					t.start();
				}
			}
		}
	}

	void startBig() {
		GLog.v("FlowViewAdapter", "start big() <<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		synchronized (mDecodeThreads) {
			if (mDecodeThreads.size() <= 0) {
				mDone = false;
				mPause = false;
				for (int i = 0; i < mThreadCount; i++) {
					Thread t = new Thread(new Runnable() {
						private static final String TAG = "Image-Load-Thread";
						@Override
						public void run() {
							while (!mDone) {
								synchronized (mQueue) {
									if (mPause) {
										try {
											mQueue.wait();
										} catch (InterruptedException e) {
											// Let it continue
										}
									}
								}
								WorkItem currentItem = null;
								synchronized (mQueue) {
									if (mQueue.size() > 0) {
										currentItem = mQueue.remove(0);
									} else if (!mDone) {
										try {
											mQueue.wait();
										} catch (InterruptedException e) {
											// Let it continue
										}
									}
								}
								if (currentItem != null) {
									// Load the image.
									final WorkItem loadedItem = currentItem;
									final Bitmap b = loadedItem.getThumbBitmap();
									if (b == null) {
										GLog.e(TAG, "unable to read thumbnail for ");
										continue;
									}
									if (loadedItem.mOnLoadedRunnable != null) {
										// Send a message back
										if (loadedItem.mPostBack) {
											if (!mDone) {
												mHandler.post(new Runnable() {
													public void run() {
														loadedItem.mOnLoadedRunnable.run(b, loadedItem.mBadThumb);
													}
												});
											}
										} else {
											loadedItem.mOnLoadedRunnable.run(b, loadedItem.mBadThumb);
										}
									}
								}
							}
							synchronized (mQueue) {
								if (mQueue.size() > 0) {
									mQueue.clear();
								}
							}
						}
					});
					t.setName(this.getClass().getSimpleName() + "-Big-" + i);
					mDecodeThreads.add(t);
					t.start();
				}
			}
		}
	}

	public interface LoadedCallback {
		/**
		 * bad carries the item's mBadMini or mBadThumb flag.
		 */
		void run(Bitmap imageBuffer, boolean bad);
	}
	
	abstract WorkItem createWorkItem(int position, int tag, int width, int height, LoadedCallback runnable, boolean postBack);
	
	abstract WorkItem createWorkItem(int position);
	
	
	/**
	 * Builds a probe item from the position and removes its equal from both queues. It returns true if
	 * either queue held it. Items a worker has already taken are not affected.
	 */
	boolean cancel(int position) {
		WorkItem w = createWorkItem(position);
		boolean res = false;
		if (w != null) {
			int i;
			synchronized (mMiniQueue) {
				i = mMiniQueue.indexOf(w);
				if (i >= 0) {
					mMiniQueue.remove(i);
					res = true;
				}
			}
			synchronized (mQueue) {
				i = mQueue.indexOf(w);
				if (i >= 0) {
					mQueue.remove(i);
					res = true;
				}
			}
		}
		return res;
	}

	protected void recycleBitmaps() {
		if (mMissingImageThumbnailBitmap != null) {
			BitmapUtil.recycleBitmap(mMissingImageThumbnailBitmap);
			mMissingImageThumbnailBitmap = null;
		}
		if (mMissingVideoThumbnailBitmap != null) {
			BitmapUtil.recycleBitmap(mMissingVideoThumbnailBitmap);
			mMissingVideoThumbnailBitmap = null;
		}
		if(mVideoOverlay != null) {
			BitmapUtil.recycleBitmap(mVideoOverlay);
			mVideoOverlay = null;
		}
		if(mPlaceholder != null) {
			BitmapUtil.recycleBitmap(mPlaceholder);
			mPlaceholder = null;
		}
	}

	/**
	 * Starts the mini workers on demand. index is passed as the position, with 0 as the tag.
	 * It returns the placeholder at once, or null when no item can be created.
	 */
	Bitmap getMiniBitmap(int index, int width, int height, LoadedCallback runnable, boolean putToFront, boolean postBack) {
		synchronized(mMiniDecodeThreads){
			if (mMiniDecodeThreads.size() == 0) {
				startMini();
			}
		}

		WorkItem w = createWorkItem(index, 0, width, height, runnable, postBack);
		if (w == null) {
			return null;
		}
		synchronized (mMiniQueue) {
			// A request already queued is only moved to the front. Workers are notified only when
			// a new item is added.
			if (mMiniQueue.contains(w)) {
				if (putToFront) {
					mMiniQueue.remove(w);
					mMiniQueue.add(0, w);
				}
			} else {
				if (putToFront) {
					mMiniQueue.add(0, w);
				} else {
					mMiniQueue.add(w);
				}
				mMiniQueue.notifyAll();
			}
		}
		return w.getPlaceholder(width,height);
	}
	
	/**
	 * Same queueing rules as getMiniBitmap, but against the full-thumbnail queue and with no
	 * placeholder returned.
	 */
	void getThumbBitmap(int index, int width, int height, LoadedCallback runnable, boolean putToFront, boolean postBack) {
		synchronized(mQueue){
			if (mDecodeThreads.size() == 0) {
				startBig();
			}
		}
		WorkItem w = createWorkItem(index, 0, width, height, runnable, postBack);
		if (w != null) {
			synchronized (mQueue) {
				if (mQueue.contains(w)) {
					if (putToFront) {
						mQueue.remove(w);
						mQueue.add(0, w);
					}
				} else {
					if (putToFront) {
						mQueue.add(0, w);
					} else {
						mQueue.add(w);
					}
					mQueue.notifyAll();
				}
			}
		}
	}
}
