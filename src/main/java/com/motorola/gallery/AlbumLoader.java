package com.motorola.gallery;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.gallery.ImageManager.Album;
import com.motorola.gallery.ImageManager.Albums;
import com.motorola.gallery.ImageManager.IImage;
import com.motorola.gallery.ImageManager.IImageList;
import com.motorola.gallery.ImageManager.ImageSizeTooBigException;
import com.motorola.gallery.ImageManager.SDFullException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class loads album thumbnails and item counts on background threads.
 *
 * {@hide}
 */
class AlbumLoader {

	public interface LoadedCallback {
		void run(Bitmap image, String name, int result);
	}

	private ArrayList<WorkItem> mQueue;
	private ArrayList<WorkItem> mInProgress;
	private ArrayList<Uri> mBadThumbnailList;
	private ArrayList<Thread> mDecodeThreads;

	private int mThreadCount;
	private boolean mDone;
	private Handler mHandler;

	private ArrayList<Album> mAlbumList;
	private SparseArray<AlbumsItemInfo> mThumbs;
	private int mViewType;
	private int mInclusion = 5;
	private AlbumsListView mAlbumsListView;

	public AlbumLoader(Handler handler, int threadCount, ArrayList<Album> albumList,
			int viewType, int inclusion, AlbumsListView albumsListView,
			SparseArray<AlbumsItemInfo> thumbs) {
		mQueue = new ArrayList<WorkItem>();
		mInProgress = new ArrayList<WorkItem>();
		mBadThumbnailList = new ArrayList<Uri>();
		mDecodeThreads = new ArrayList<Thread>();
		mThreadCount = threadCount;
		mHandler = handler;
		mAlbumList = albumList;
		mViewType = viewType;
		mInclusion = inclusion;
		mThumbs = thumbs;
		mAlbumsListView = albumsListView;
		start();
	}

	/**
	 * Only removes a request still waiting in the queue; an album already being loaded cannot be
	 * cancelled and returns false.
	 */
	public boolean cancel(int index) {
		synchronized (mQueue) {
			WorkItem w = new WorkItem(index, null, false);
			int i = mQueue.indexOf(w);
			if (i >= 0) {
				mQueue.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues the album at the given index for loading.
	 *
	 * @param loaderCallback
	 *            The callback to invoke when the thumbnail load has completed
	 * @param front
	 *            Whether to put the request at the front of the queue
	 * @param postBack
	 *            Whether to run the callback through the handler
	 * @return Always null; the result is delivered through the callback.
	 */
	public Bitmap getBitmap(int index, LoadedCallback loaderCallback,
			boolean front, boolean postBack) {
		return getBitmap(index, 0, loaderCallback, front, postBack);
	}

	/**
	 * Queues the album at the given index for loading, restarting the loader
	 * threads if they have been stopped.
	 *
	 * @param loaderCallback
	 *            The callback to invoke when the thumbnail load has completed
	 * @param front
	 *            Whether to put the request at the front of the queue
	 * @param postBack
	 *            Whether to run the callback through the handler
	 * @return Always null; the result is delivered through the callback.
	 */
	public Bitmap getBitmap(int index, int miniKind,
			LoadedCallback loaderCallback, boolean front, boolean postBack) {
		synchronized (mDecodeThreads) {
			if (mDecodeThreads.size() == 0)
				start();
		}

		synchronized (mQueue) {
			WorkItem item = new WorkItem(index, loaderCallback, postBack);

			// check if it's already in the queue, and if so, move it to the top.
			// if it's not in the queue, add it.
			if (!mInProgress.contains(item)) {
				if (mQueue.contains(item)) {
					// move it to the front of the queue
					if (front) {
						mQueue.remove(item);
						mQueue.add(0, item);
					}

				} else {
					if (front)
						mQueue.add(0, item);
					else
						mQueue.add(item);
					mQueue.notifyAll();
				}
			}
		}

		return null;
	}

	/**
	 * Threads are created only when none exist, so repeated calls are harmless and a call after
	 * stop() restarts the pool.
	 */
	private synchronized void start() {
		GLog.v("AlbumLoader", "ImageLoader.start() <<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		synchronized (mDecodeThreads) {
			if (mDecodeThreads.size() <= 0) {
				mDone = false;

				for (int i = 0; i < mThreadCount; i++)
				{
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							while (!mDone) {
								WorkItem item = null;
								synchronized (mQueue) {
									// if the queue is empty, wait unless stop() has begun
									if (mQueue.size() > 0) {
										// The item moves to mInProgress inside the same lock, so
										// getBitmap never sees it in neither list.
										item = mQueue.remove(0);
										mInProgress.add(item);
									} else if (!mDone) {
										try {
											mQueue.wait();
										} catch (InterruptedException ex) {
										}
									}
								}

								if (item != null) {
									// Result codes: -1 loaded, 0 unexpected error, 1 SD card full,
									// 2 image too big, 3 other I/O error.
									int result = -1;
									Bitmap b = null;
									try {
										IImage image = getData(item.mAlbumIndex);
										if (image != null)
											b = image.miniThumbBitmap();
									} catch (SDFullException e) {
										b = null;
										result = 1;
										Util
												.showIOExceptionNotify(mAlbumsListView
														.getContext());
									} catch (IOException e) {
										b = null;
										result = 3;
										Util
												.showIOExceptionNotify(mAlbumsListView
														.getContext());
									} catch (ImageSizeTooBigException e) {
										result = 2;
									} catch (Exception ex) {
										b = null;
										result = 0;
										ex.printStackTrace();
									}

									// Must follow getData, which fills the mThumbs entry that
									// buildText reads.
									String name = buildText(item.mAlbumIndex);
									if (b == null)
										GLog.v("AlbumLoader",
												"unable to read thumbnail for "
														+ item.mAlbumIndex);

									synchronized (mQueue) {
										// Removed before the callback runs, so a request for the
										// same album made from the callback is queued again.
										mInProgress.remove(item);
									}

									if (item.mOnLoadedRunnable != null) {
										if (item.mPostBack) {
											final WorkItem item2 = item;
											final Bitmap bitmap = b;
											final String str = name;
											final int result2 = result;

											// Once stop() has begun, posted results are discarded;
											// direct callbacks still run.
											if (!mDone) {
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														item2.mOnLoadedRunnable.run(bitmap, str, result2);
													}
												});
											}
										} else {
											item.mOnLoadedRunnable.run(b, name, result);
										}
									}
								}
							}
						}
					});
					t.setName("album-loader-" + i);
					mDecodeThreads.add(t);
					t.start();
				}
			}
		}
	}

	private IImage getData(int albumIndex) {
		long now = System.currentTimeMillis();
		IImage firstImage = null;
		if ((mAlbumList != null) && albumIndex >= 0
				&& albumIndex < mAlbumList.size()) {
			AlbumsItemInfo info = mThumbs.get(albumIndex);
			// Results are cached per index, including albums with no image list, so each album is
			// queried at most once.
			if (info == null) {

				Album a = mAlbumList.get(albumIndex);
				IImageList imageList = a.getImageList();
				if (mViewType == 4) {
					Albums albums = ImageManager.instance().new Albums(mAlbumsListView.getContext());
					albums.setInclusion(mInclusion);
					imageList = albums.buildAlbumByBucketId(a.getBucket_id());
				} 
				if(mViewType == 2){
					Albums albums = ImageManager.instance().new Albums(mAlbumsListView.getContext());
					albums.setInclusion(mInclusion);
					imageList = albums.buildAlbumByTag(a.getTag());
				}

				info = new AlbumsItemInfo();
				info.name = a.getAlbumName();
				if (imageList != null) {
					info.count = imageList.getCount();
					info.firstImage = imageList.getImageAt(0);
					// Only the count and first image are kept, so the list is deactivated right
					// away.
					imageList.deactivate();
				}
				mThumbs.put(albumIndex, info);
				Log.d("AlbumLoader", "getData cost="
						+ (System.currentTimeMillis() - now));
			}
			firstImage = info.firstImage;
		}
		return firstImage;
	}

	String buildText(int position) {
		String str = null;
		if (mThumbs.get(position) == null)
			return str;
		IImage image = mThumbs.get(position).firstImage;
		if (image != null) {
			StringBuffer buf = new StringBuffer();
			if (position < 0 || position >= mAlbumList.size()) {
				Log.e("AlbumLoader",
						" drawBitmap, outofindex found, index=" + position);
			} else {
				buf.append(mThumbs.get(position).count);
				buf.append(" ");
				// A count above one picks the first string, and 0 or 1 the second; a count of 3
				// gives "3 " followed by the first string.
				if (mThumbs.get(position).count > 1) {
					buf.append(mAlbumsListView.getResources().getString(2131165378));
				} else {
					buf.append(mAlbumsListView.getResources().getString(2131165379));
				}
			}
			str = buf.toString();
		} else {
			Log.d("AlbumLoader", "Image is null, pos=" + position);
		}
		return str;
	}

	/**
	 * This method stops the decode threads and waits for them to finish.
	 */
	public synchronized void stop() {
		GLog.v("AlbumLoader", "ImageLoader.stop " + mDecodeThreads.size() + " threads");
		mDone = true;

		// Wakes workers blocked in wait() so they can see mDone and exit.
		synchronized (mQueue) {
			mQueue.notifyAll();
		}

		while (mDecodeThreads.size() > 0) {
			Thread t = mDecodeThreads.get(0);
			try {
				// An interrupted join is retried on the same thread, so stop() returns only after
				// every worker has ended.
				t.join();
				mDecodeThreads.remove(0);
			} catch (InterruptedException ex) {
				// noop
			}
		}
	}

	class WorkItem {
		int mAlbumIndex;
		LoadedCallback mOnLoadedRunnable;
		boolean mPostBack;

		WorkItem(int index, LoadedCallback loaderCallback, boolean postBack) {
			mAlbumIndex = index;
			mOnLoadedRunnable = loaderCallback;
			mPostBack = postBack;
		}

		@Override
		public boolean equals(Object object) {
			// Items are equal when their album index matches, whatever their callback or postBack
			// flag; cancel and the queue checks rely on this.
			WorkItem otherItem = (WorkItem) object;
			return otherItem.mAlbumIndex == mAlbumIndex;
		}

		@Override
		public int hashCode() {
			return mAlbumIndex;
		}
	}
}
