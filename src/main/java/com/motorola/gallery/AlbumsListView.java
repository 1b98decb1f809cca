/*
 * A custom View that shows a vertically scrolling list of albums, one album per row, with each row
 * drawn into its own off-screen bitmap block. setData must run first: onLayout does nothing until
 * a navigator is set, and then it computes the cell geometry and scroll limits and rebuilds the
 * block manager. A gesture detector turns touches into selection, scrolling, flinging and album
 * opening, and scrollTo clamps every scroll and records its direction. ImageBlockManager keeps a
 * ring of row bitmaps on a worker thread that asks AlbumLoader for thumbnails; onDraw copies the
 * blocks to the screen and then shifts the ring to match the new scroll position.
 */
package com.motorola.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

public class AlbumsListView extends View {
	private String TAG = "AlbumsListView";
	private Handler mHandler;

	// Bitmaps
	private ImageBlockManager mImageBlockManager;
	private ArrayList<ImageManager.Album> mAlbumList;
	private ImageManager.Albums mAlbums;

	// Selection data
	private int mInclusion = 5;
	/**
	 * Black paint used both to copy block bitmaps onto the screen and to fill the area above the
	 * top row during overscroll.
	 */
	private Paint mGridViewPaint = new Paint();
	private boolean mShowSelection = false;
	/**
	 * Album index of the highlighted row, or -1 for none; paintSel draws the highlight only when
	 * mShowSelection is also true.
	 */
	int mCurrentSelection = -1;
	/**
	 * A pending start position, with -1 meaning none; doAutoScroll uses it up after the next
	 * layout.
	 */
	private int mAutoScrollPos = -1;
	private int mViewType;

	// mDirectionBiasDown is true if user is moving down, false if user is
	// moving up.
	// We use this to determine in which order the cached blocks are loaded.
	private boolean mDirectionBiasDown = true;

	/**
	 * Shared with the AlbumLoader that each ImageBlockManager creates, and emptied whenever
	 * setData supplies new albums.
	 */
	private SparseArray<AlbumsItemInfo> mThumbs = new SparseArray<AlbumsItemInfo>();

	// Layout
	private LayoutSpec mCurrentSpec;
	/**
	 * The arguments are columns, cell width, cell height, left padding, right padding and spacing.
	 * The column count of 0 is replaced by 1 in onLayout. With the default choice 1, one block is
	 * 8 + 154 = 162 pixels tall.
	 */
	private LayoutSpec mCellSizeChoices[] = { new LayoutSpec(0, 67, 67, 14, 14, 8),
			new LayoutSpec(0, 96, 154, 14, 14, 8), };

	private int mSizeChoice = 1; // index into mCellSizeChoices
	/**
	 * With zero overshoot the scroll range is exactly the content, and mMinScrollY is 0.
	 */
	private int mMaxOvershoot = 0;

	private boolean mFling = true;
	private GestureDetector mGestureDetector;
	private Scroller mScroller = null;
	/**
	 * Both limits are recomputed on every layout once a navigator is set, and scrollTo clamps
	 * every scroll to them.
	 */
	private int mMaxScrollY;
	private int mMinScrollY;

	private AlbumsNavigator mNavigator;

	/**
	 * AlbumsListView constructor
	 */
	public AlbumsListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * AlbumsListView constructor
	 */
	public AlbumsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * AlbumsListView constructor
	 */
	public AlbumsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Sets up the paint, the scrollbars and a gesture detector whose callbacks drive selection,
	 * scrolling and opening an album.
	 */
	private void init(Context context) {
		mContext = context;

		mGridViewPaint.setColor(Color.BLACK);

		setVerticalScrollBarEnabled(true);
		// Reads the platform View attributes so initializeScrollbars can set up the vertical
		// scrollbar.
		TypedArray a = context.obtainStyledAttributes(android.R.styleable.View);
		initializeScrollbars(a);
		a.recycle();

		// Scrolling
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						boolean b = true;
						// Only select if user is not scrolling
						if (mScroller != null && !mScroller.isFinished()) {
							// Stop scroller, and prevent selection
							mScroller.forceFinished(true);
							b = false;
						} else {
							// computeSelectedIndex returns a row number, which equals the album
							// index because the layout always has one column.
							int pos = computeSelectedIndex(e);
							if (pos >= 0 && pos < mAlbumList.size()) {
								select(pos);
							} else {
								select(-1);
							}
							if (mImageBlockManager != null) {
								mImageBlockManager.repaintSelection(
										mCurrentSelection);
							}
							invalidate();
						}
						return b;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							final float vX, float vY) {
						// We do our own velocity clamping here.
						final float MaxVelocity = 2500;
						if (vY > MaxVelocity) {
							vY = MaxVelocity;
						} else if (vY < -MaxVelocity) {
							vY = -MaxVelocity;
						}

						select(-1);
						if (mFling) {
							mScroller = new Scroller(getContext());
							mScroller.fling(0, mScrollY, 0, -(int) vY, 0, 0, 0,
									mMaxScrollY);
							// Runs the first scroller step right away; later steps come from the
							// postInvalidate calls in computeScroll.
							computeScroll();
						}
						invalidate();
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						performLongClick();
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						select(-1);
						scrollBy(0, (int) distanceY);
						return true;
					}

					@Override
					public void onShowPress(MotionEvent e) {
						super.onShowPress(e);
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						GlobalConfig.mFOpenStartTime = System
								.currentTimeMillis();
						GLog.d(TAG, "GlobalConfig.mFOpenStartTime="
								+ GlobalConfig.mFOpenStartTime);

						boolean b = false;
						int index = computeSelectedIndex(e);
						if (index >= 0 && index < mAlbumList.size()) {
							onSelect(index);
							b = true;
						}
						return b;
					}

				});
	}

	/**
	 * The position is applied by doAutoScroll at the end of the layout pass that requestLayout
	 * triggers.
	 */
	void setStartPosition(int pos) {
		mAutoScrollPos = pos;
		requestLayout();
	}

	/**
	 * Scrolls so that the row holding the pending position is at the top. For example, position 5
	 * with one column, height 154 and spacing 8 gives row 5 and scrollY 5 × 162 = 810, which
	 * scrollTo then clamps. The request is then cleared so it runs only once.
	 */
	void doAutoScroll() {
		if (mAutoScrollPos < 0 || mCurrentSpec == null) {
			return;
		}
		{
			int columns = mCurrentSpec.mColumns;
			int h = mCurrentSpec.mCellHeight;
			int space = mCurrentSpec.mCellSpacing;
			int row = mAutoScrollPos / columns;
			int scrollY = row * (h + space);
			scrollTo(0, scrollY);
		}
		mAutoScrollPos = -1;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mNavigator != null) {
			clearCache();
			// mCurrentSpec refers to the array element itself, so the changes below persist in
			// mCellSizeChoices.
			mCurrentSpec = mCellSizeChoices[mSizeChoice];
			mCurrentSpec.mColumns = 1;

			// use the extra space on the left and right of the view as
			// padding
			mCurrentSpec.mLeftEdgePadding = (right
					- left
					- ((mCurrentSpec.mColumns - 1) * mCurrentSpec.mCellSpacing)
					- (mCurrentSpec.mColumns * mCurrentSpec.mCellWidth)) / 2;
			mCurrentSpec.mRightEdgePadding = mCurrentSpec.mLeftEdgePadding;

			// Ceiling division; with one column rows equals the album count.
			int rows = (mAlbumList.size() + mCurrentSpec.mColumns - 1)
					/ mCurrentSpec.mColumns;

			// The content height is the leading spacing plus one block per row, minus the view
			// height. For example, 10 albums and a view 800 pixels tall give 8 + 10 × 162 - 800 =
			// 828. When the list is shorter than the view the value is negative, and the clamp
			// below together with mMinScrollY keeps the scroll at 0.
			mMaxScrollY = mCurrentSpec.mCellSpacing + rows
					* (mCurrentSpec.mCellSpacing + mCurrentSpec.mCellHeight)
					- (bottom - top) + mMaxOvershoot;
			mMinScrollY = 0 - mMaxOvershoot;
			mScrollY = Math.max(0, Math.min(mMaxScrollY, mScrollY));

			// start() fills the cache for the current offset before doAutoScroll moves it; the
			// next onDraw shifts the cache window to the new offset.
			start();
			doAutoScroll();
			GLog.d(TAG,
					"KPI list folder time="
							+ (System.currentTimeMillis() - GlobalConfig.mFListStartTime));

		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mImageBlockManager != null) {
			mImageBlockManager.doDraw(canvas);
			mImageBlockManager.moveDataWindow(mDirectionBiasDown, false);
		}
	}

	/**
	 * Stops any scroll animation and shuts down the worker. ImageBlockManager.onPause waits for
	 * the worker thread to exit before this returns.
	 */
	public void onPause() {
		mScroller = null;
		if (mImageBlockManager != null) {
			mImageBlockManager.onPause();
			mImageBlockManager = null;
		}
	}

	/**
	 * A new manager builds its blocks and starts its worker in the constructor. Both branches then
	 * force every block to be reassigned, starting at the first visible row.
	 */
	public void start() {
		Log.e(TAG, "Gridview start() was called");
		if (mImageBlockManager == null) {
			mImageBlockManager = new ImageBlockManager();

			mImageBlockManager.moveDataWindow(true, true);
		} else {
			mImageBlockManager.moveDataWindow(true, true);
		}
	}

	/**
	 * Only records the size index and drops the cache; the new spec takes effect at the next
	 * onLayout.
	 */
	public void setSizeChoice(int choice, int scrollY) {
		mSizeChoice = choice;

		clearCache();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Always consumes the event so the detector receives the whole gesture, including up,
		// fling and long-press timing.
		mGestureDetector.onTouchEvent(ev);
		return true;
	}

	private void onSelect(int index) {
		// The worker is stopped and its bitmaps are released before the navigator is told to open
		// the album.
		onPause();
		mNavigator.onSelect(index);
	}

	/**
	 * Does nothing if the selection is unchanged. Otherwise it redraws the borders of the old and
	 * new rows inside their cached blocks, and scrolls the new row into view.
	 */
	private void select(int newSel) {
		int oldSel = mCurrentSelection;
		if (oldSel != newSel) {
			mShowSelection = (newSel != -1);
			mCurrentSelection = newSel;
			if (mImageBlockManager != null) {
				mImageBlockManager.repaintSelection(oldSel);
				mImageBlockManager.repaintSelection(newSel);
			}

			// Make sure that the selected item is visible!
			if (newSel != -1) {
				ensureVisible(newSel);
			}
		}
	}

	private void ensureVisible(int pos) {
		// Starts a 200 ms animated scroll only when the row sticks out. A row extending below the
		// view is scrolled until its bottom meets the view's bottom edge; a row above the view is
		// scrolled until its top meets the top edge.
		Rect r = getRectForPosition(pos);
		int top = getScrollY(); // Px offset from the top
		int bot = top + getHeight(); // Px offset from the top

		if (r.bottom > bot) {
			mScroller = new Scroller(getContext());
			mScroller.startScroll(mScrollX, mScrollY, 0, r.bottom - getHeight()
					- mScrollY, 200);
			computeScroll();
		} else if (r.top < top) {
			mScroller = new Scroller(getContext());
			mScroller.startScroll(mScrollX, mScrollY, 0, r.top - mScrollY, 200);
			computeScroll();
		}
		invalidate();
	}

	/**
	 * Returns the row's rectangle in content coordinates. With one column, col is 0, so left is
	 * the edge padding and top is row × (height + spacing). For example, position 3 gives top 486.
	 */
	private Rect getRectForPosition(int pos) {
		int row = pos / mCurrentSpec.mColumns;
		int col = pos - (row * mCurrentSpec.mColumns);

		int left = mCurrentSpec.mLeftEdgePadding
				+ (col * mCurrentSpec.mCellWidth)
				+ (Math.max(0, col - 1) * mCurrentSpec.mCellSpacing);
		int top = (row * mCurrentSpec.mCellHeight)
				+ (row * mCurrentSpec.mCellSpacing);

		return new Rect(left, top, left + mCurrentSpec.mCellWidth
				+ mCurrentSpec.mCellWidth, top + mCurrentSpec.mCellHeight
				+ mCurrentSpec.mCellSpacing);
	}

	@Override
	public void computeScroll() {
		if (mScroller != null) {
			boolean more = mScroller.computeScrollOffset();
			scrollTo(0, mScroller.getCurrY());
			if (more) {
				postInvalidate(); // So we draw again
			} else {
				mScroller = null;
			}
		} else {
			super.computeScroll();
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollTo(x, mScrollY + y);
	}

	@Override
	public void scrollTo(int x, int y) {
		y = Math.min(mMaxScrollY, y);
		y = Math.max(mMinScrollY, y);
		if (y > mScrollY) {
			mDirectionBiasDown = true;
		} else if (y < mScrollY) {
			mDirectionBiasDown = false;
		}
		super.scrollTo(x, y);
	}

	@Override
	protected int computeVerticalScrollRange() {
		// Content height for the scrollbar, so that the thumb size reflects the visible share of
		// the list.
		return mMaxScrollY + getHeight();
	}

	/**
	 * Maps a touch to a row in content coordinates. For example, y 200 at scroll 0 gives (200 - 8)
	 * / 162 = 1. A touch inside the top spacing gives a small negative numerator, which Java's
	 * division rounds toward zero to row 0.
	 */
	private int computeSelectedIndex(MotionEvent ev) {
		int space = mCurrentSpec.mCellSpacing;
		int y = (int) ev.getY();
		int row = (mScrollY + (y - space)) / (mCurrentSpec.mCellHeight + space);
		return row;
	}

	public void clearCache() {
		if (mImageBlockManager != null) {
			mImageBlockManager.onPause();
			mImageBlockManager = null;
		}
	}

	/**
	 * Must be called before layout: onLayout and the loader that ImageBlockManager creates both
	 * read these fields.
	 */
	public void setData(int viewType, ImageManager.Albums albums, int inclusion,
			Handler handler, AlbumsNavigator navigator) {
		this.mViewType = viewType;
		this.mAlbums = albums;
		this.mAlbumList = mAlbums.getAlbums();
		this.mInclusion = inclusion;
		this.mHandler = handler;
		this.mNavigator = navigator;
		mThumbs.clear();
	}

	public int getSelection() {
		return mCurrentSelection;
	}

	/**
	 * Cell geometry in pixels; onLayout fills in the column count and the edge padding.
	 */
	class LayoutSpec {
		int mColumns;
		int mCellWidth;
		int mCellHeight;
		int mLeftEdgePadding;
		int mRightEdgePadding;
		int mCellSpacing;

		LayoutSpec(int cols, int w, int h, int leftEdgePadding,
				int rightEdgePadding, int intercellSpacing) {
			mColumns = cols;
			mCellWidth = w;
			mCellHeight = h;
			mLeftEdgePadding = leftEdgePadding;
			mRightEdgePadding = rightEdgePadding;
			mCellSpacing = intercellSpacing;
		}
	}

	// This class keeps blocks of bitmaps for display and loads them in the
	// background.

	private class ImageBlockManager {
		/**
		 * A ring buffer of row blocks. The slot at mBlockCacheStartOffset holds block number
		 * mBlockCacheFirstBlockNumber, and later slots hold the following rows, wrapping around.
		 */
		private ImageBlock[] mBlockCache;
		private int mBlockCacheFirstBlockNumber = 0;
		private int mBlockCacheStartOffset = 0;
		private Thread mWorkerThread;
		/**
		 * Bumped under the manager's lock whenever new work exists. The worker compares it with
		 * its own snapshot to decide whether to wait.
		 */
		private int mWorkCounter = 0;
		private boolean mDone = false;
		private TextPaint mTextPaint = new TextPaint();
		private TextPaint mSmallTextPaint = new TextPaint();
		Paint borderPaint = new Paint();
		private Paint mPaint = new Paint();
		private int dividerHeight = 1;
		/**
		 * This field is initialised when the manager is constructed, so it takes the outer
		 * handler, album list and options that setData stored.
		 */
		private AlbumLoader mLoader = new AlbumLoader(mHandler, 1, mAlbumList,
				mViewType, mInclusion, AlbumsListView.this, mThumbs);
		/**
		 * Three row backgrounds; each album is given one of them from the hash of its name.
		 */
		private Bitmap mBackBitmap2 = BitmapUtil.decodeResource(getResources(),
				2130837530);
		private Bitmap mBackBitmap1 = BitmapUtil.decodeResource(getResources(),
				2130837532);
		private Bitmap mBackBitmap3 = BitmapUtil.decodeResource(getResources(),
				2130837531);
		private Drawable divider = getResources().getDrawable(
				android.R.drawable.divider_horizontal_dim_dark);

		ImageBlockManager() {

			if (divider != null)
				dividerHeight = divider.getIntrinsicHeight();
			mPaint.setTextSize(14);
			mPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTypeface(Typeface.SANS_SERIF);
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTextSize(22);
			mTextPaint.setStyle(Paint.Style.FILL);

			mSmallTextPaint.setAntiAlias(true);
			mSmallTextPaint.setTypeface(Typeface.SANS_SERIF);
			mSmallTextPaint.setColor(Color.WHITE);
			mSmallTextPaint.setTextSize(16);
			mSmallTextPaint.setStyle(Paint.Style.FILL);

			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(2);

			// Ten blocks of one row each. Each bitmap is sized from the current view width, so
			// blocks can only be built after layout.
			mBlockCache = new ImageBlock[10];
			for (int i = 0; i < mBlockCache.length; i++) {
				mBlockCache[i] = new ImageBlock();
			}

			mWorkerThread = new Thread(new Runnable() {
				public void run() {
					while (true) {
						int workCounter;
						// The counter is read before loadNext. Any work posted during loadNext
						// changes the counter, which makes the worker skip its wait and loop again
						// immediately.
						synchronized (ImageBlockManager.this) {
							workCounter = mWorkCounter;
						}

						// On shutdown the worker stops the loader, recycles every block bitmap and
						// resets the ring before exiting. onPause waits for this to finish.
						if (mDone) {
							if (mLoader != null) {
								mLoader.stop();
							}
							if (mBlockCache != null) {
								for (int i = 0; i < mBlockCache.length; i++) {
									ImageBlock b = mBlockCache[i];
									if (b != null) {
										b.recycleBitmaps();
										mBlockCache[i] = null;
										System.gc();
									}
								}
							}
							mBlockCache = null;
							mBlockCacheStartOffset = 0;
							mBlockCacheFirstBlockNumber = 0;
							break;
						}
						loadNext();

						// Once we get here, we've either run out of work
						// or the work counter has incremented.
						// If its the former, we need to wait until
						// something changes.
						// If its the latter, we need to continue
						// immediately.
						synchronized (ImageBlockManager.this) {
							// The worker sleeps until moveDataWindow, a completed block or onPause
							// calls notify.
							if (workCounter == mWorkCounter) {
								try {
									ImageBlockManager.this.wait();
								} catch (InterruptedException ex) {
								}
							}
						}
					}
				}
			});

			mWorkerThread.setName("AlbumsGridView-image-block-manager");
			mWorkerThread.start();
		}

		/**
		 * The name is drawn at x = 160, so it is shortened in the middle to fit the remaining
		 * width. It returns null for a null name, and the callers then skip drawing text.
		 */
		private String breakText(String source) {
			if (source != null) {
				CharSequence buf = source.subSequence(0, source.length());

				return TextUtils.ellipsize(buf, mTextPaint,
						AlbumsListView.this.getWidth() - 160,
						TextUtils.TruncateAt.MIDDLE).toString();
			} else {
				return null;
			}
		}

		/**
		 * Maps an album position to its cached block, or to null if that row is outside the
		 * window. For example, with the first block 10 at offset 7, position 12 gives delta 2 and
		 * slot (7 + 2) % 10 = 9. Position -1 always falls outside the window.
		 */
		private ImageBlock getBlockForPos(int pos) {
			synchronized (this) {
				int blockNumber = pos / mCurrentSpec.mColumns;
				int delta = blockNumber - mBlockCacheFirstBlockNumber;
				if (delta < 0 || delta >= mBlockCache.length) {
					return null;
				} else {
					int index = (mBlockCacheStartOffset + delta)
							% (mBlockCache.length);
					return mBlockCache[index];
				}
			}
		}

		private void repaintSelection(int pos) {
			synchronized (this) {
				ImageBlock b = getBlockForPos(pos);

				if (b != null)
					b.repaintSelection();
			}
		}

		public void onPause() {
			// mDone and notify are set under the lock so a waiting worker wakes up and sees the
			// flag; join then blocks the caller until the bitmaps are recycled.
			synchronized (this) {
				mDone = true;
				this.notify();
			}

			if (mWorkerThread != null) {
				try {
					mWorkerThread.join();
					mWorkerThread = null;
				} catch (InterruptedException ex) {
				}
			}
			Log.v(TAG, "ImageBlockManager.onPause");
		}

		/**
		 * Starting at the first visible block when moving down, or at the last visible block when
		 * moving up, this walks the ring and starts loading only the first block that issues a
		 * request. The next block is started when that block's callback bumps mWorkCounter.
		 */
		private void loadNext() {
			int blockHeight = mCurrentSpec.mCellSpacing
					+ mCurrentSpec.mCellHeight;
			int firstVisBlock = Math.max(0, (mScrollY - mCurrentSpec.mCellSpacing)
					/ blockHeight);
			int lastVisBlock = (mScrollY - mCurrentSpec.mCellSpacing + getHeight())
					/ blockHeight;

			synchronized (this) {
				ImageBlock[] blocks = mBlockCache;
				int numBlocks = blocks.length;

				if (mDirectionBiasDown) {
					// Iterate forwards
					int first = (mBlockCacheStartOffset + (firstVisBlock - mBlockCacheFirstBlockNumber))
							% blocks.length;
					for (int i = 0; i < numBlocks; i++) {
						int j = first + i;
						if (j >= numBlocks) {
							j -= numBlocks;
						}
						ImageBlock b = blocks[j];
						if (b.startLoading() > 0) {
							return;
						}
					}
				} else {
					// Iterate backwards
					int first = (mBlockCacheStartOffset + (lastVisBlock - mBlockCacheFirstBlockNumber))
							% blocks.length;
					for (int i = 0; i < numBlocks; i++) {
						int j = first - i;
						if (j < 0) {
							j += numBlocks;
						}
						ImageBlock b = blocks[j];
						if (b.startLoading() > 0) {
							return;
						}
					}
				}
			}
		}

		/**
		 * Shifts the ring so that its first slot matches the first visible row, reassigning only
		 * the slots that fall out of range. Example: with ten slots, first block 3 and offset 0,
		 * moving to block 5 gives delta 2 and offset 2, and slots 0 and 1 (which held rows 3 and
		 * 4) are reassigned to rows 13 and 14.
		 */
		private void moveDataWindow(boolean directionBiasDown,
				boolean forceRefresh) {
			int blockHeight = mCurrentSpec.mCellSpacing
					+ mCurrentSpec.mCellHeight;
			int firstVisBlock = (mScrollY - mCurrentSpec.mCellSpacing)
					/ blockHeight;
			int lastVisBlock = (mScrollY - mCurrentSpec.mCellSpacing + getHeight())
					/ blockHeight;

			int startBlock = Math.max(0, firstVisBlock);

			synchronized (this) {
				boolean any = false;
				ImageBlock[] blocks = mBlockCache;
				int numBlocks = blocks.length;

				int delta = startBlock - mBlockCacheFirstBlockNumber;
				mBlockCacheFirstBlockNumber = startBlock;
				// A jump larger than the ring, or a forced refresh, reassigns all slots in order
				// from slot 0.
				if (Math.abs(delta) > numBlocks || forceRefresh) {
					// Too far away or forced refresh. Reset the cache.
					for (int i = 0; i < numBlocks; i++) {
						int blockNum = startBlock + i;
						blocks[i].setStart(blockNum);
						any = true;
					}
					mBlockCacheStartOffset = 0;

				} else if (delta > 0) {
					// The new block is after (lower on the screen) the
					// old block.
					mBlockCacheStartOffset += delta;
					if (mBlockCacheStartOffset >= numBlocks) {
						mBlockCacheStartOffset -= numBlocks;
					}

					// Start loading the new blocks.
					for (int i = delta; i > 0; i--) {
						int index = (mBlockCacheStartOffset + (numBlocks - i))
								% numBlocks;
						int blockNum = (mBlockCacheFirstBlockNumber + numBlocks) - i;
						blocks[index].setStart(blockNum);
						any = true;
					}
				} else if (delta < 0) {
					// The new block is before (higher on the screen) the
					// old block.
					mBlockCacheStartOffset += delta; // delta is negative
					if (mBlockCacheStartOffset < 0) {
						mBlockCacheStartOffset += numBlocks;
					}

					// Start loading the new blocks.
					for (int i = 0; i < -delta; i++) {
						int index = (mBlockCacheStartOffset + i) % numBlocks;
						int blockNum = mBlockCacheFirstBlockNumber + i;
						blocks[index].setStart(blockNum);
						any = true;
					}
				}

				// Make sure that only the blocks that are supposed to be
				// visible have their
				// visibility flag set.
				for (int i = 0; i < numBlocks; i++) {
					int index = (mBlockCacheStartOffset + i) % numBlocks;
					ImageBlock block = blocks[index];
					int blockNum = block.mBlockNumber;
					block.setVisibility(blockNum >= firstVisBlock
							&& blockNum <= lastVisBlock);
				}

				// The navigator is told the first visible album position on every call, which
				// includes every draw.
				int visBlock = mScrollY
						/ (mCurrentSpec.mCellHeight + mCurrentSpec.mCellSpacing);
				int pos = visBlock * mCurrentSpec.mColumns;

				mNavigator.onFirstVisibleBlockChanged(pos);

				// The worker is woken only when some block was reassigned; both steps happen under
				// the same lock the worker checks.
				if (any) {
					notify();
					mWorkCounter++;
				}
			}
		}

		/**
		 * Copies block bitmaps down the screen from the block at the top edge, using the bitmap
		 * height as the row height. For a negative scroll it rounds down: scrollPos -10 with
		 * height 162 gives (-10 - 162 + 1) / 162 = -1. It stops at the first row whose block is
		 * missing or not yet drawn.
		 */
		void doDraw(Canvas canvas) {
			synchronized (this) {
				ImageBlock[] blocks = mBlockCache;
				if (blocks[0] != null) {
					int thisHeight = getHeight();
					int thisWidth = getWidth();
					int height = blocks[0].mBitmap.getHeight();
					int scrollPos = mScrollY;
					int currentBlock;
					if (scrollPos < 0) {
						currentBlock = (scrollPos - height + 1) / height;
					} else {
						currentBlock = scrollPos / height;
					}
					int blockCount = 0;

					while (true) {
						int yPos = currentBlock * height;
						if (yPos >= scrollPos + thisHeight) {
							break;
						}
						if (currentBlock < 0) {
							canvas.drawRect(0, yPos, thisWidth, 0,
									mGridViewPaint);
							currentBlock += 1;
						} else {
							int effectiveOffset = (mBlockCacheStartOffset + (currentBlock - mBlockCacheFirstBlockNumber))
									% blocks.length;
							if (effectiveOffset >= 0
									&& effectiveOffset < blocks.length) {
								ImageBlock block = blocks[effectiveOffset];
								if (block != null) {
									currentBlock += 1;
									synchronized (block) {
										Bitmap b = block.mBitmap;
										if (b != null) {
											canvas.drawBitmap(b, 0, yPos,
													mGridViewPaint);
											// A divider is drawn along the top edge of each copied
											// block.
											if (blockCount <= mAlbumList
													.size()) {
												Rect drawRect = new Rect();

												drawRect.set(0, yPos,
														getWidth(), yPos
																+ dividerHeight);

												divider.setBounds(drawRect);
												divider.draw(canvas);
											}
											blockCount++;
										} else {
											break;
										}
									}
								} else {
									break;
								}
							} else {
								break;
							}
						}
					}
				}
			}
		}

		int blockHeight() {
			return mCurrentSpec.mCellSpacing + mCurrentSpec.mCellHeight;
		}

		/**
		 * One row's bitmap. Each bit in mRequestedMask or mCompletedMask stands for one column: a
		 * load that is pending, or a thumbnail that has been drawn.
		 */
		private class ImageBlock {
			Bitmap mBitmap;
			Canvas mCanvas;
			int mBlockNumber;
			boolean mIsVisible;
			int mRequestedMask;
			int mCompletedMask;

			/**
			 * A block number of -1 marks the block as unassigned, and startLoading returns 0 for
			 * it.
			 */
			ImageBlock() {
				mBitmap = Bitmap.createBitmap(getWidth(), blockHeight(),
						Bitmap.Config.RGB_565);
				mCanvas = new Canvas(mBitmap);
				mBlockNumber = -1;
			}

			private void recycleBitmaps() {
				synchronized (this) {
					mBitmap.recycle();
					mBitmap = null;
				}
			}

			/**
			 * A request bit is cleared only when the loader confirms the cancellation.
			 */
			private void cancelExistingRequests() {
				synchronized (this) {
					for (int i = 0; i < mCurrentSpec.mColumns; i++) {
						int mask = 1 << i;
						if ((mRequestedMask & mask) != 0) {
							int pos = (mBlockNumber * mCurrentSpec.mColumns)
									+ i;

							if (mLoader.cancel(pos)) {
								mRequestedMask &= ~mask;
							}
						}
					}
				}
			}

			/**
			 * Reassigns the block to another row. It cancels the old requests, clears the masks
			 * and draws a placeholder (background, name and an unselected border) right away, so
			 * the row shows before its thumbnail arrives.
			 */
			private void setStart(int blockNumber) {
				synchronized (this) {
					if (blockNumber == mBlockNumber)
						return; // no change

					cancelExistingRequests();

					mBlockNumber = blockNumber;
					mRequestedMask = 0;
					mCompletedMask = 0;
					Canvas c = mCanvas;
					c.drawColor(Color.BLACK);
					mPaint.setColor(0xFFDDDDDD);
					int imageNumber = blockNumber * mCurrentSpec.mColumns;
					int lastImageNumber = AlbumsListView.this.mAlbumList.size() - 1;
					int spacing = mCurrentSpec.mCellSpacing;
					int leftSpacing = mCurrentSpec.mLeftEdgePadding;
					int yPos = spacing;
					for (int col = 0; col < mCurrentSpec.mColumns; col++) {
						imageNumber = imageNumber + 1;
						if (imageNumber - 1 > lastImageNumber) {
							break;
						}
						int xPos = leftSpacing
								+ (col * (mCurrentSpec.mCellWidth + spacing));
						String text = breakText(mAlbumList.get(imageNumber - 1)
								.getAlbumName()); // use album name
						mCanvas.setBitmap(mBitmap);
						c.drawColor(Color.BLACK);

						// The same album name always gives the same background here and in
						// drawBitmap.
						int background = Math.abs(mAlbumList.get(imageNumber - 1)
								.getAlbumName().hashCode()) % 3;
						if (background == 0)
							mCanvas.drawBitmap(mBackBitmap1, 4, yPos + 2, mPaint);
						else if (background == 1)
							mCanvas.drawBitmap(mBackBitmap2, 4, yPos + 2, mPaint);
						else if (background == 2)
							mCanvas.drawBitmap(mBackBitmap3, 4, yPos + 2, mPaint);
						if (text != null) {
							c.drawText(text,
									160,
									(mCurrentSpec.mCellHeight / 2) + yPos,
									mTextPaint);
						}
						paintSel(-1, xPos, yPos);
					}
				}
			}

			private boolean setVisibility(boolean isVis) {
				synchronized (this) {
					boolean changed = mIsVisible != isVis;
					mIsVisible = isVis;
					return changed;
				}
			}

			/**
			 * Returns how many thumbnail requests were issued. It returns 0 for an unassigned
			 * block, for a block past the end of the list, or when every column is already
			 * complete, which lets loadNext move on to the next block.
			 */
			private int startLoading() {
				synchronized (this) {
					int startRow = mBlockNumber;
					int count = AlbumsListView.this.mAlbumList.size();

					if (startRow == -1) {
						return 0;
					}

					if ((startRow * mCurrentSpec.mColumns) >= count) {
						// This block is completely past the end of the
						// data.
						return 0;
					}

					int spacing = mCurrentSpec.mCellSpacing;
					int leftSpacing = mCurrentSpec.mLeftEdgePadding;
					int yPos = spacing;

					int sum = 0;
					int base = (mBlockNumber * mCurrentSpec.mColumns);
					for (int col = 0; col < mCurrentSpec.mColumns; col++) {
						if ((mCompletedMask & (1 << col)) != 0) {
							continue;
						}
						int xPos = leftSpacing
								+ (col * (mCurrentSpec.mCellWidth + spacing));
						int pos = base + col;
						if (pos >= count) {
							break;
						}
						try {
							loadImage(base, col, xPos, yPos);
							sum++;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return sum;
				}
			}

			/**
			 * Scales a thumbnail to 114 pixels wide while keeping its aspect ratio. For example,
			 * 228×171 becomes about 114×86. The source is then passed to BitmapUtil.recycleBitmap.
			 */
			Bitmap resizeBitmap(Bitmap b) {
				Bitmap resized;
				if (b == null) {
					resized = null;
				} else {
					final float w = 114;
					float s = w / b.getWidth();
					Matrix m = new Matrix();
					m.setScale(s, s, b.getWidth(), b.getHeight());
					resized = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
							b.getHeight(), m, false);
					BitmapUtil.recycleBitmap(b);
				}
				return resized;
			}

			/**
			 * Redraws the whole row with the thumbnail at (22, yPos + 22), the name at mid height
			 * and the loader's title at three-quarter height, and then draws the border for the
			 * current selection.
			 */
			private void drawBitmap(int base, int baseOffset, Bitmap b,
					String title, int xPos, int yPos) {
				if (base >= 0 && base < AlbumsListView.this.mAlbumList.size()) {
					mCanvas.setBitmap(mBitmap);
					Canvas c = mCanvas;
					String text = breakText(mAlbumList.get(base).getAlbumName());
					c.drawColor(Color.BLACK);

					int background = Math.abs(mAlbumList.get(base).getAlbumName()
							.hashCode()) % 3;
					if (background == 0)
						mCanvas.drawBitmap(mBackBitmap1, 4, yPos + 2, mPaint);
					else if (background == 1)
						mCanvas.drawBitmap(mBackBitmap2, 4, yPos + 2, mPaint);
					else
						mCanvas.drawBitmap(mBackBitmap3, 4, yPos + 2, mPaint);
					if (b != null) {
						b = resizeBitmap(b);
						c.drawBitmap(b, 22, (yPos + 2) + 20, mPaint);
					}
					if (text != null) {
						c.drawText(text, 160,
								(mCurrentSpec.mCellHeight / 2) + yPos,
								mTextPaint);
						if (title != null) {
							c.drawText(title, 160,
									(mCurrentSpec.mCellHeight * 3 / 4) + yPos,
									mSmallTextPaint);
						}
					}
					// This recycles only the scaled copy; the loader's bitmap is recycled by the
					// callback.
					if (b != null) {
						b.recycle();
					}
					paintSel(base + baseOffset, xPos, yPos);
				}
			}

			/**
			 * The block holds one row, so row is always 0 and only the column offsets change.
			 */
			private void repaintSelection() {
				int count = AlbumsListView.this.mAlbumList.size();
				int startPos = mBlockNumber * mCurrentSpec.mColumns;
				synchronized (this) {
					for (int i = 0; i < mCurrentSpec.mColumns; i++) {
						int pos = startPos + i;
						if (pos >= count) {
							break;
						}
						int row = 0;
						int col = i - (row * mCurrentSpec.mColumns);
						int spacing = mCurrentSpec.mCellSpacing;
						int leftSpacing = mCurrentSpec.mLeftEdgePadding;
						int yPos = spacing
								+ (row * (mCurrentSpec.mCellHeight + spacing));
						int xPos = leftSpacing
								+ (col * (mCurrentSpec.mCellWidth + spacing));
						paintSel(pos, xPos, yPos);
					}
				}
			}

			private void paintSel(int pos, int xPos, int yPos) {
				// An unselected row is given a black border, which paints over any earlier
				// highlight.
				boolean isSelected = (pos == mCurrentSelection && mShowSelection);
				mCanvas.setBitmap(mBitmap);
				if (isSelected == true) {

					// Select decoration
					borderPaint.setColor(Color.parseColor("#ff9e00"));

				} else {

					// un-select
					borderPaint.setColor(Color.BLACK);

				}
				RectF r = new RectF();
				r.left = 2;
				r.top = yPos - 4;
				r.right = AlbumsListView.this.getWidth() - 6;
				r.bottom = (mCurrentSpec.mCellHeight + yPos - 2);
				mCanvas.drawRoundRect(r, 5, 5, borderPaint);
			}

			/**
			 * Requests one thumbnail and sets its request bit before calling the loader, so the
			 * callback finds the bit set even if it runs straight away.
			 */
			private void loadImage(final int base, final int baseOffset,
					final int xPos, final int yPos) {
				synchronized (this) {
					final int startBlock = mBlockNumber;
					final int pos = base + baseOffset;
					AlbumLoader.LoadedCallback callback = new AlbumLoader.LoadedCallback() {
						public void run(Bitmap b, String title, int resultCode) {
							boolean more = false;
							// A result that arrives after the block was reassigned, or after its
							// bitmap was recycled, is dropped.
							synchronized (ImageBlock.this) {
								if (startBlock != ImageBlock.this.mBlockNumber) {
									// We moved while we were loading
									// the image.
									return;
								}

								if (ImageBlock.this.mBitmap == null) {
									return;
								}

								drawBitmap(base, baseOffset, b, title, xPos,
										yPos);

								int mask = 1 << baseOffset;
								ImageBlock.this.mRequestedMask &= ~mask;
								ImageBlock.this.mCompletedMask |= mask;
								// When the last requested column of the block is done, the view is
								// redrawn if the block is visible, and the worker is woken to load
								// the next block.
								if (ImageBlock.this.mRequestedMask == 0) {
									// Invalidate the view now that all
									// the images have been loaded into
									// the bitmaps.
									if (ImageBlock.this.mIsVisible) {
										AlbumsListView.this.postInvalidate();
									}
									more = true;
								}
							}
							if (b != null) {
								b.recycle();
							}
							if (more) {
								// Tell the image block manager some work
								// needs to be
								// done.
								synchronized (ImageBlockManager.this) {
									ImageBlockManager.this.notify();
									mWorkCounter++;
								}
							}
						}
					};
					mRequestedMask |= 1 << baseOffset;
					mLoader.getBitmap(pos, callback, mIsVisible, false);
				}
			}
		}
	}
}
