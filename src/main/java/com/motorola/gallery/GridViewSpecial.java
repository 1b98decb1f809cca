/*
 * Draws thumbnails through ImageBlockManager, a ring of ten row-sized bitmaps that follows the
 * scroll position. Layout fits the columns to the width, computes the scroll limit and starts the
 * manager. Scrolling and drawing move its window: rows that enter it get placeholders and
 * background thumbnail requests, and the callbacks paint results into the row bitmap and post a
 * redraw. Touches go through a GestureDetector for selection, flings, scrolls, taps and long
 * presses, and events reach the screen through Listener. Pausing, or setting a new list, discards
 * the manager; the next layout, draw or start() builds it again.
 */
package com.motorola.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * The portrait grid of ImageGallery: thumbnails of one image list in rows of mColumns cells,
 * loaded in the background one row (block) at a time. It is the picture counterpart of
 * AlbumsListView.
 */
public class GridViewSpecial extends View {
	private String TAG = "GridViewSpecial";
	/**
	 * Passed to the loader and used for bad-image reports; it is set by init(Handler), and without
	 * it reports post through the view.
	 */
	private Handler mHandler;

	/**
	 * Implemented by the screen that shows the grid.
	 */
	public interface Listener {
		/** Returns true when it consumes the long press; otherwise the context menu opens. */
		boolean onLongClick(View v);

		/** Index of the first cell of the top visible row. */
		void onFirstVisibleBlockChanged(int firstVisibleIndex);

		/** The thumbnail at index could not be read. */
		void onFindBadImage(int index);

		/**
		 * A single tap on a cell, with that cell's index.
		 */
		void onImageClicked(int index);

		/**
		 * Called at the end of every onLayout, with whether the bounds changed.
		 */
		void onLayoutComplete(boolean changed);

		/**
		 * While this returns false, the grid ignores every touch.
		 */
		boolean canHandleTouchEvent();

		/** Whether the cell shows a check mark in multi-pick mode. */
		boolean getCheckStatus(int index);
	}

	private Listener mListener;
	private ImageManager.IImageList mAllImages;
	// The ImageGallery mode; 1 (multi-pick) draws the check marks.
	private int mMode = 2;

	// Bitmaps
	ImageBlockManager mImageBlockManager;
	/**
	 * Check mark, drawn at the top right of checked cells in multi-pick mode.
	 */
	private Drawable mChecker;

	// Selection data
	private Paint mGridViewPaint = new Paint();
	private Paint mBorderPaint = new Paint();
	boolean mShowSelection = false;
	/**
	 * Index of the highlighted cell, or -1 for none; it is drawn only while mShowSelection is set.
	 */
	int mCurrentSelection = -1;
	/**
	 * Position waiting to be scrolled to; doAutoScroll applies it after layout and resets it to
	 * -1.
	 */
	private int mAutoScrollPos = -1;

	// mDirectionBiasDown is true if user is moving down, false if user is
	// moving up.
	private boolean mDirectionBiasDown = true;

	// Layout. The constructor makes it with one column, since key handling divides by it; onLayout
	// fits the columns to the width.
	LayoutSpec mCurrentSpec;

	/**
	 * Largest scroll offset, recomputed in onLayout.
	 */
	private int mMaxScrollY;

	private GestureDetector mGestureDetector;
	/**
	 * Non-null while a fling or an ensureVisible animation runs; computeScroll drives it and drops
	 * it when done.
	 */
	private Scroller mScroller = null;

	public GridViewSpecial(Context context) {
		this(context, null);
	}

	public GridViewSpecial(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridViewSpecial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// Default cells are 96dp square with 8dp spacing unless the style attributes override
		// them; for example, density 1.5 gives 144 px cells and 12 px spacing.
		mCurrentSpec = new LayoutSpec(1, (int) (96 * density), (int) (96 * density), 0, 0,
				(int) (8 * density));
		TypedArray sg = context.obtainStyledAttributes(attrs, R.styleable.SpecialGridView,
				defStyle, 0);
		int size = sg.getDimensionPixelSize(R.styleable.SpecialGridView_cellSize,
				mCurrentSpec.mCellWidth);
		// Cells are square: one size attribute sets both width and height.
		mCurrentSpec.mCellWidth = size;
		mCurrentSpec.mCellHeight = size;
		mCurrentSpec.mCellSpacing = sg.getDimensionPixelSize(R.styleable.SpecialGridView_cellSpacing,
				mCurrentSpec.mCellSpacing);
		sg.recycle();
		init(context);
	}

	private void init(Context context) {
		mGridViewPaint.setColor(Color.BLACK);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(4);
		mBorderPaint.setColor(Color.parseColor("#ff9e00"));
		mChecker = getResources().getDrawable(2130837525);

		setVerticalScrollBarEnabled(true);
		TypedArray a = context.obtainStyledAttributes(android.R.styleable.View);
		initializeScrollbars(a);
		a.recycle();

		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						// A touch while flinging only stops the fling.
						if (mScroller != null && !mScroller.isFinished()) {
							mScroller.forceFinished(true);
							return false;
						}
						// A touch selects the cell under it at once, or clears the selection when
						// it lands in a gap.
						select(computeSelectedIndex(e));
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float vX, float vY) {
						final float MaxVelocity = 2500;
						// Vertical velocity is capped at 2500 either way; for example, -4000
						// becomes -2500.
						vY = Math.max(-MaxVelocity, Math.min(MaxVelocity, vY));
						select(-1);
						mScroller = new Scroller(getContext());
						// The velocity is negated because a downward fling scrolls back up the
						// list; Math.max keeps the range valid when every row fits.
						mScroller.fling(0, mScrollY, 0, -(int) vY, 0, 0, 0,
								Math.max(0, mMaxScrollY));
						computeScroll();
						invalidate();
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						// The listener sees a long press first, and the context menu opens only if
						// it declines.
						if (mListener == null || !mListener.onLongClick(GridViewSpecial.this)) {
							showContextMenu();
						}
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						select(-1);
						// distanceY is positive when the finger moves up, which scrolls further
						// down the list.
						scrollBy(0, (int) distanceY);
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						int index = computeSelectedIndex(e);
						if (index >= 0 && mListener != null) {
							mListener.onImageClicked(index);
							return true;
						}
						return false;
					}
				});
	}

	void init(Handler handler) {
		mHandler = handler;
	}

	void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * A new list drops the cached rows; they are built again at the next layout, draw or start().
	 */
	void setImageList(ImageManager.IImageList list) {
		if (list != mAllImages) {
			clearCache();
		}
		mAllImages = list;
		postInvalidate();
	}

	void setMode(int mode) {
		mMode = mode;
		postInvalidate();
	}

	/** The row of pos is scrolled to the top at the next layout. */
	void setStartPosition(int pos) {
		mAutoScrollPos = pos;
		requestLayout();
	}

	private void doAutoScroll() {
		if (mAutoScrollPos < 0) {
			return;
		}
		// Scrolls the row of pos to the top, and scrollTo clamps the offset; for example, pos 13
		// with 4 columns and 104 px blocks scrolls to 312.
		scrollTo(0, (mAutoScrollPos / mCurrentSpec.mColumns) * blockHeight());
		mAutoScrollPos = -1;
	}

	private int count() {
		ImageManager.IImageList list = mAllImages;
		return list == null ? 0 : list.getCount();
	}

	/**
	 * Height of one row, including the spacing above its cells.
	 */
	int blockHeight() {
		return mCurrentSpec.mCellSpacing + mCurrentSpec.mCellHeight;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		LayoutSpec spec = mCurrentSpec;
		int width = right - left;
		// Fits as many cells as possible, with spacing between them and at both ends. For example,
		// width 480 with 96 px cells and 8 px spacing gives (480-8)/104 = 4 columns, and the
		// padding is (480-24-384)/2 = 36.
		spec.mColumns = Math.max(1, (width - spec.mCellSpacing)
				/ (spec.mCellWidth + spec.mCellSpacing));
		// use the extra space on the left and right of the view as
		// padding
		spec.mLeftEdgePadding = (width - (spec.mColumns - 1) * spec.mCellSpacing
				- spec.mColumns * spec.mCellWidth) / 2;
		spec.mRightEdgePadding = spec.mLeftEdgePadding;

		// Rows are rounded up; for example, 13 items in 4 columns make 4 rows.
		int rows = (count() + spec.mColumns - 1) / spec.mColumns;
		// Negative when every row fits; scrollTo then pins the scroll to 0.
		mMaxScrollY = spec.mCellSpacing + rows * blockHeight() - (bottom - top);
		// Keeps the offset in range after the content or view size changed; the field is set
		// directly, so the direction bias is unchanged and no scroll callback runs.
		mScrollY = Math.max(0, Math.min(mMaxScrollY, mScrollY));

		// The block bitmaps are as wide as the view, so a size change rebuilds them.
		if (changed) {
			clearCache();
		}
		// start runs first, so the scroll made by doAutoScroll also moves the new manager's window
		// through onScrollChanged.
		start();
		doAutoScroll();

		if (mListener != null) {
			mListener.onLayoutComplete(changed);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Rows released by a pause are loaded again when the grid is drawn.
		if (mImageBlockManager == null) {
			start();
		}
		ImageBlockManager ibm = mImageBlockManager;
		if (ibm != null) {
			ibm.doDraw(canvas);
			// After drawing, the window moves in the current direction, so rows ahead keep
			// loading.
			ibm.moveDataWindow(mDirectionBiasDown, false);
		}
	}

	public void start() {
		Log.e(TAG, "Gridview start() was called");
		// Nothing can be built before a list is set and the view has a width, because block
		// bitmaps are as wide as the view.
		if (mAllImages == null || getWidth() == 0) {
			return;
		}
		if (mImageBlockManager == null) {
			mImageBlockManager = new ImageBlockManager(mAllImages);
		}
		// forceRefresh repaints and re-requests every row in the window, even rows the blocks
		// already held.
		mImageBlockManager.moveDataWindow(true, true);
		invalidate();
	}

	/** Stops loading and releases the cached rows. */
	public void onPause() {
		// Dropping the scroller stops any fling.
		mScroller = null;
		clearCache();
	}

	public void onStop() {
		onPause();
	}

	public void clearCache() {
		// The field is cleared before the old manager is paused, so the next draw starts a new
		// manager.
		ImageBlockManager ibm = mImageBlockManager;
		mImageBlockManager = null;
		if (ibm != null) {
			ibm.onPause();
		}
	}

	/** Repaints the check mark of one cell. */
	void onCheck(int pos) {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mListener != null && !mListener.canHandleTouchEvent()) {
			return false;
		}
		// The event is always consumed, so the detector receives the whole gesture.
		mGestureDetector.onTouchEvent(ev);
		return true;
	}

	/** Selects a cell (-1 for none) and scrolls it into view. */
	void select(int newSel) {
		// Past the last item the selection stays on the last one.
		if (newSel >= count()) {
			// For example, newSel 20 with 13 items selects 12; with an empty list the selection
			// becomes -1.
			newSel = count() - 1;
		}
		mShowSelection = (newSel != -1);
		mCurrentSelection = newSel;
		if (newSel != -1) {
			ensureVisible(newSel);
		}
		invalidate();
	}

	private void ensureVisible(int pos) {
		Rect r = getRectForPosition(pos);
		int top = getScrollY(); // Px offset from the top
		int bot = top + getHeight(); // Px offset from the top

		// Scrolls over 200 ms just far enough to show the cell: its bottom meets the view's
		// bottom, or its top meets the view's top.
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
	}

	/** The cell of pos in content coordinates. */
	Rect getRectForPosition(int pos) {
		int row = pos / mCurrentSpec.mColumns;
		int col = pos - (row * mCurrentSpec.mColumns);

		// For example, pos 6 with 4 columns, padding 36, 96 px cells and 8 px spacing is row 1,
		// column 2, left 244, top 112.
		int left = mCurrentSpec.mLeftEdgePadding
				+ col * (mCurrentSpec.mCellWidth + mCurrentSpec.mCellSpacing);
		int top = mCurrentSpec.mCellSpacing + row * blockHeight();

		return new Rect(left, top, left + mCurrentSpec.mCellWidth,
				top + mCurrentSpec.mCellHeight);
	}

	@Override
	public void computeScroll() {
		if (mScroller != null) {
			boolean more = mScroller.computeScrollOffset();
			// x is always 0, because the grid only scrolls vertically.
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
		// Clamped to the rows; the direction decides which rows load first.
		y = Math.max(0, Math.min(mMaxScrollY, y));
		// When the offsets are equal, the bias stays as it was.
		if (y > mScrollY) {
			mDirectionBiasDown = true;
		} else if (y < mScrollY) {
			mDirectionBiasDown = false;
		}
		super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		ImageBlockManager ibm = mImageBlockManager;
		if (ibm != null) {
			ibm.moveDataWindow(mDirectionBiasDown, false);
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		// The range is the full content height: the view height plus the scrollable extent.
		return Math.max(0, mMaxScrollY) + getHeight();
	}

	/** The cell under the touch, or -1 for the gaps and the space after the last cell. */
	private int computeSelectedIndex(MotionEvent ev) {
		LayoutSpec spec = mCurrentSpec;
		// Converts the touch to content coordinates, measured from the first cell's top left
		// corner.
		int x = (int) ev.getX() - spec.mLeftEdgePadding;
		int y = (int) ev.getY() + mScrollY - spec.mCellSpacing;
		if (x < 0 || y < 0) {
			return -1;
		}
		int col = x / (spec.mCellWidth + spec.mCellSpacing);
		int row = y / blockHeight();
		// Touches in the spacing to the right of or below a cell, or past the last column, hit
		// nothing; for example, x 100 with 96 px cells and 8 px spacing lies in a gap.
		if (col >= spec.mColumns || x % (spec.mCellWidth + spec.mCellSpacing) >= spec.mCellWidth
				|| y % blockHeight() >= spec.mCellHeight) {
			return -1;
		}
		int pos = row * spec.mColumns + col;
		return pos < count() ? pos : -1;
	}

	/**
	 * The column count is at least 1; onLayout fits it to the width.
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

	// This class keeps blocks of bitmaps, one row each, for display; an ImageFlowAdapter loads
	// their thumbnails in the background.

	class ImageBlockManager {
		/**
		 * Ring of row blocks: slot (mBlockCacheStartOffset + k) % length holds row
		 * mBlockCacheFirstBlockNumber + k.
		 */
		private ImageBlock[] mBlockCache;
		private int mBlockCacheFirstBlockNumber = 0;
		private int mBlockCacheStartOffset = 0;
		private final ImageManager.IImageList mList;
		private final ImageFlowAdapter mLoader;
		/**
		 * Last first-visible index reported to the listener, so only changes are reported.
		 */
		private int mFirstVisible = -1;
		/**
		 * Set once by onPause; after that, moveDataWindow does nothing.
		 */
		private volatile boolean mDone = false;

		ImageBlockManager(ImageManager.IImageList list) {
			mList = list;
			// The loader receives mHandler as it stands at this moment.
			mLoader = new ImageFlowAdapter(list, mHandler, getContext());
			mLoader.set3DEnabled(true);

			// Ten rows are kept, used as a ring.
			mBlockCache = new ImageBlock[10];
			for (int i = 0; i < mBlockCache.length; i++) {
				mBlockCache[i] = new ImageBlock();
			}
		}

		/** range[0] is the first visible index and range[1] the last. */
		void getVisibleRange(int[] range) {
			int first = Math.max(0, mScrollY / blockHeight()) * mCurrentSpec.mColumns;
			// last is the final cell of the row under the bottom edge, capped at the last item.
			int last = ((mScrollY + getHeight()) / blockHeight() + 1) * mCurrentSpec.mColumns - 1;
			range[0] = first;
			range[1] = Math.min(last, mList.getCount() - 1);
		}

		/** Stops the loader, then frees the rows. */
		void onPause() {
			mDone = true;
			// The loader is stopped before the bitmaps are recycled; a callback that still arrives
			// finds mBitmap null in drawCell and draws nothing.
			mLoader.stop();
			synchronized (this) {
				for (int i = 0; i < mBlockCache.length; i++) {
					mBlockCache[i].recycleBitmaps();
				}
			}
			Log.v(TAG, "ImageBlockManager.onPause");
		}

		private ImageBlock getBlockForRow(int blockNumber) {
			int delta = blockNumber - mBlockCacheFirstBlockNumber;
			// Rows outside the ring give null.
			if (delta < 0 || delta >= mBlockCache.length) {
				return null;
			}
			// For example, with first row 5 at offset 3, row 8 is in slot (3+3) % 10 = 6.
			return mBlockCache[(mBlockCacheStartOffset + delta) % mBlockCache.length];
		}

		/**
		 * Moves the ring to the rows around the scroll position. Rows that enter it are painted
		 * with placeholders and their thumbnails requested, visible ones first.
		 */
		void moveDataWindow(boolean directionBiasDown, boolean forceRefresh) {
			if (mDone) {
				return;
			}
			int blockHeight = blockHeight();
			int firstVisBlock = Math.max(0, mScrollY / blockHeight);
			int lastVisBlock = (mScrollY + getHeight()) / blockHeight;
			int numBlocks = mBlockCache.length;
			// Moving down keeps a row above the screen, moving up the rows below it.
			int startBlock = directionBiasDown ? Math.max(0, firstVisBlock - 1)
					: Math.max(0, lastVisBlock + 1 - (numBlocks - 1));

			synchronized (this) {
				int delta = startBlock - mBlockCacheFirstBlockNumber;
				mBlockCacheFirstBlockNumber = startBlock;
				// A jump of a whole ring or more, or a forced refresh, restarts the ring at slot
				// 0. Otherwise the offset rotates, so rows still in the window keep their slots
				// and setStart skips them.
				if (Math.abs(delta) >= numBlocks || forceRefresh) {
					mBlockCacheStartOffset = 0;
				} else {
					mBlockCacheStartOffset = (mBlockCacheStartOffset + delta + numBlocks)
							% numBlocks;
				}
				for (int i = 0; i < numBlocks; i++) {
					int blockNum = startBlock + i;
					ImageBlock block = getBlockForRow(blockNum);
					block.setStart(blockNum, forceRefresh,
							blockNum >= firstVisBlock && blockNum <= lastVisBlock);
				}
			}

			// Reports the first cell of the row at the top of the view.
			int pos = firstVisBlock * mCurrentSpec.mColumns;
			if (pos != mFirstVisible && mListener != null) {
				mFirstVisible = pos;
				mListener.onFirstVisibleBlockChanged(pos);
			}
		}

		void doDraw(Canvas canvas) {
			int height = blockHeight();
			int firstRow = Math.max(0, mScrollY / height);
			int lastRow = (mScrollY + getHeight()) / height;
			synchronized (this) {
				for (int row = firstRow; row <= lastRow; row++) {
					ImageBlock block = getBlockForRow(row);
					if (block == null) {
						continue;
					}
					synchronized (block) {
						// A block not yet holding this row, or already recycled, is skipped.
						if (block.mBitmap != null && block.mBlockNumber == row) {
							// The canvas is already scrolled, so each block is drawn at its row's
							// content offset.
							canvas.drawBitmap(block.mBitmap, 0, row * height, mGridViewPaint);
						}
					}
				}
			}

			// Check marks and the selection are drawn over the thumbnails.
			int count = mList.getCount();
			int first = firstRow * mCurrentSpec.mColumns;
			// Cell indices of the drawn rows, capped at the item count.
			int last = Math.min(count, (lastRow + 1) * mCurrentSpec.mColumns);
			if (mMode == 1 && mListener != null) {
				for (int pos = first; pos < last; pos++) {
					if (mListener.getCheckStatus(pos)) {
						Rect r = getRectForPosition(pos);
						int w = mChecker.getIntrinsicWidth();
						int h = mChecker.getIntrinsicHeight();
						// The check mark sits at the cell's top right corner, at its intrinsic
						// size.
						mChecker.setBounds(r.right - w, r.top, r.right, r.top + h);
						mChecker.draw(canvas);
					}
				}
			}
			if (mShowSelection && mCurrentSelection >= 0 && mCurrentSelection < count) {
				canvas.drawRect(getRectForPosition(mCurrentSelection), mBorderPaint);
			}
		}

		private class ImageBlock {
			Bitmap mBitmap;
			Canvas mCanvas;
			/**
			 * Row this block holds, or -1 before its first setStart.
			 */
			int mBlockNumber = -1;
			// One bit per column whose thumbnail is drawn; a placeholder never covers it.
			int mCompletedMask;

			ImageBlock() {
				// Each block bitmap is one row high and as wide as the view.
				mBitmap = Bitmap.createBitmap(Math.max(1, getWidth()), blockHeight(),
						Bitmap.Config.RGB_565);
				mCanvas = new Canvas(mBitmap);
			}

			private synchronized void recycleBitmaps() {
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
			}

			/**
			 * Gives the block a row. Its old requests are cancelled, placeholders drawn and the
			 * row's thumbnails requested.
			 */
			private void setStart(int blockNumber, boolean force, boolean visible) {
				synchronized (this) {
					// A recycled block, or one already holding this row, is left alone unless
					// forced.
					if (mBitmap == null || (blockNumber == mBlockNumber && !force)) {
						return; // no change
					}
					if (mBlockNumber >= 0) {
						for (int col = 0; col < mCurrentSpec.mColumns; col++) {
							// Cancels the pending requests for the cells of the row the block held
							// before.
							mLoader.cancel(mBlockNumber * mCurrentSpec.mColumns + col);
						}
					}
					mBlockNumber = blockNumber;
					mCompletedMask = 0;
					// Clears to black, so the previous row's thumbnails do not show in empty
					// cells.
					mCanvas.drawColor(Color.BLACK);
				}
				int count = mList.getCount();
				for (int col = 0; col < mCurrentSpec.mColumns; col++) {
					final int pos = blockNumber * mCurrentSpec.mColumns + col;
					// The last row may be partial, so the loop stops at the item count.
					if (pos >= count) {
						break;
					}
					final int xPos = mCurrentSpec.mLeftEdgePadding
							+ col * (mCurrentSpec.mCellWidth + mCurrentSpec.mCellSpacing);
					// The callback captures copies because it can run after the block has moved to
					// another row; drawCell then discards the result.
					final int startBlock = blockNumber;
					final int column = col;
					// The returned bitmap is drawn at once as not yet loaded, and the callback
					// later delivers the thumbnail.
					Bitmap placeholder = mLoader.getMiniBitmap(pos, mCurrentSpec.mCellWidth,
							mCurrentSpec.mCellHeight, new FlowViewAdapter.LoadedCallback() {
								public void run(Bitmap b, boolean bad) {
									drawCell(startBlock, column, xPos, b, true);
									if (b != null) {
										// The thumbnail has been copied into the row bitmap, so it
										// is recycled right after.
										b.recycle();
									}
									if (bad) {
										reportBadImage(pos);
									}
								}
							}, visible, false);
					// If the callback has already run, the completed bit keeps this placeholder
					// from covering the thumbnail.
					drawCell(blockNumber, col, xPos, placeholder, false);
				}
			}

			/** Draws a thumbnail, unless the block has moved to another row meanwhile. */
			private void drawCell(int blockNumber, int col, int xPos, Bitmap b, boolean loaded) {
				synchronized (this) {
					if (b == null || mBitmap == null || blockNumber != mBlockNumber
							|| (mCompletedMask & (1 << col)) != 0) {
						return;
					}
					if (loaded) {
						mCompletedMask |= 1 << col;
					}
					// Cells sit mCellSpacing below the block's top edge, matching
					// getRectForPosition.
					mCanvas.drawBitmap(b, xPos, mCurrentSpec.mCellSpacing, null);
				}
				// Runs outside the lock; postInvalidate can be called from any thread.
				postInvalidate();
			}
		}
	}

	private void reportBadImage(final int pos) {
		Runnable r = new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onFindBadImage(pos);
				}
			}
		};
		// Reports go through the handler when one was given, otherwise through the view's own
		// queue.
		if (mHandler != null) {
			mHandler.post(r);
		} else {
			post(r);
		}
	}
}
