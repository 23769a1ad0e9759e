/*
 * Shows one tab per page of a ViewPager inside a horizontally scrolling strip, and draws an
 * indicator line under the current tab plus a full-width underline. setViewPager installs an
 * internal relay as the pager's only page listener, then builds the tabs through
 * notifyDataSetChanged and populateTabStrip. populateTabStrip measures the titles, works out tab
 * width and margins, adds the tabs and styles them. It then waits for layout before scrolling to
 * the current page. During a swipe the relay updates selectedPosition and positionOffset, scrolls
 * the strip and invalidates so onDraw can slide the indicator between tabs. setViewPager must run
 * before notifyDataSetChanged, because the tabs are read from the pager's adapter.
 */
package com.talrevel.superpage.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevel.superpage.R;

/**
 * 与ViewPager联动的标签栏，选中tab下方绘制指示线。
 *
 */
public class CustomTabStrip extends HorizontalScrollView {
	
	/**
	 * Indices into the TypedArray follow this array's order: 0 is the text size and 1 is the text
	 * color.
	 */
	private static final int[] TEXT_ATTRS = new int[] {
			android.R.attr.textSize, android.R.attr.textColor };

	/**
	 * Refreshed from the adapter on each populateTabStrip; scrolling, relaying, the indicator and,
	 * unless forced, styling are skipped when it is 1 or less.
	 */
	private int pageCount;
	
	/**
	 * Receives events forwarded by the relay, but only while there is more than one page, since
	 * each relay callback checks pageCount first.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener;
	private final PageChangeRelay pageRelay = new PageChangeRelay();
	
	/**
	 * Index of the tab the indicator starts from; during a swipe it is the left page of the pair,
	 * not necessarily the page that ends up selected. It is also the value onSaveInstanceState
	 * stores.
	 */
	private int selectedPosition = 0;
	/**
	 * Fraction from 0 to 1 of the way from selectedPosition toward the next tab; onDraw
	 * interpolates the indicator with it.
	 */
	private float positionOffset = 0;
	private Paint indicatorPaint;
	private Paint dividerPaint;
	
	private int indicatorColor = 0xff666666;
	private int underlineColor = 0x1a000000;
	private int dividerColor = 0x1affffff;
	
	private boolean expandTabs = true;
	private final LinearLayout.LayoutParams expandedTabLayoutParams;
	private final LinearLayout.LayoutParams tabLayoutParams;

	/**
	 * Pixels of lead kept to the left of the target tab when scrolling, except when the strip
	 * rests on its first tab.
	 */
	private int scrollOffset = 52;
	private int indicatorHeight = 4;	// 下划线宽度
	private int underlineHeight = 2;	// 整条线宽度
	private int dividerPadding = 0;
	private int tabPaddingHorizontal = 16;	// 左右margin
	private int tabWidth;
	/**
	 * Neither tab margin is converted from dp, so both act as raw pixels; populateTabStrip may
	 * rewrite tabMarginLeft.
	 */
	private int tabMarginLeft = 120; 	// tab左margin
	private int tabMarginRight = 48;	// tab右margin
	private int dividerWidth = 0;

	private int tabTextSize = 12;
	private int selectedTextColor;
	private int unselectedTextColor = 0xff666666;
	private Typeface tabTypeface = null;
	private int tabTypefaceStyle = Typeface.NORMAL;

	/**
	 * Last scroll target, so scrollToChild skips scrollTo calls that would not move the strip.
	 */
	private int lastScrollX = 0;

	/**
	 * Stays false until the first tab-width computation, which forces that computation even when
	 * doComputeTabs is false.
	 */
	private boolean initialized = false;
	private ViewPager viewPager;
	private Paint textPaint;

	private int tabTextPadding = 8;
	private LinearLayout tabsContainer;

	/**
	 * Its scrollPosition holds the selected tab index, not a scroll offset. Reading must mirror
	 * writing: superclass state first, then this one int.
	 */
	static class SavedState extends BaseSavedState {
		int scrollPosition;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			scrollPosition = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(scrollPosition);
		}

		/**
		 * Parcelable requires this static creator to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public CustomTabStrip(Context context) {
		this(context, null);
	}

	public CustomTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 内容填满视口
		setFillViewport(true);
		// ViewGroups skip onDraw by default; without this the indicator and underline would never
		// be painted.
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The defaults above are in dp or sp and are converted to pixels once here, so from now on
		// these fields hold pixels.
		scrollOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, scrollOffset, dm);
		indicatorHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, dm);
		underlineHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, underlineHeight, dm);
		dividerPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dividerPadding, dm);
		tabPaddingHorizontal = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, tabPaddingHorizontal, dm);
		dividerWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dividerWidth, dm);
		tabTextSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, tabTextSize, dm);
		tabTextPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, tabTextPadding, dm);

		// A text size or color set in XML overrides the defaults; with no textColor attribute, the
		// selected color falls back to 0xff666666.
		TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
		tabTextSize = a.getDimensionPixelSize(0, tabTextSize);
		selectedTextColor = a.getColor(1, unselectedTextColor);
		a.recycle();

		// The resource color replaces the field initializers for both lines, and unselected text
		// uses the same RGB at alpha 0xB2.
		indicatorColor = underlineColor = getResources().getColor(R.color.tab_text_normal);

		unselectedTextColor = withAlpha(indicatorColor, 0xB2);

		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStyle(Paint.Style.FILL);

		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dividerWidth);

		textPaint = new Paint();
		textPaint.setTextSize(tabTextSize);

		tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		expandedTabLayoutParams = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1.0f);

	}

	/**
	 * Scrolls so the tab's left edge plus offset sits scrollOffset pixels from the left. Example:
	 * tab left 600, offset 100, scrollOffset 104 gives scrollX 596. Tab lefts are only valid after
	 * layout.
	 */
	private void scrollToChild(int position, int offset) {
		if (pageCount > 1) {
			int newScrollX = tabsContainer.getChildAt(position).getLeft()
					+ offset;

			// Only the first tab at rest is scrolled flush to the left edge.
			if (position > 0 || offset > 0) {
				newScrollX -= scrollOffset;
			}

			if (newScrollX != lastScrollX) {
				lastScrollX = newScrollX;
				scrollTo(newScrollX, 0);
			}
		}
	}

	private void addTextTab(final int position, String title) {

		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		// A click only moves the pager; the pager's callbacks through the relay then restyle and
		// scroll the strip.
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(position);
			}
		});
		
		tab.setWidth(tabWidth);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// 前两页的左右margin互换
		if (position == 0) {
			layoutParams.setMargins(tabMarginLeft, 0, tabMarginRight, 0);
		}else if (position == 1) {
			layoutParams.setMargins(tabMarginRight, 0, tabMarginLeft, 0);
		}
		// Inserted at index position so child i matches page i; tabs at index 2 or beyond get no
		// margins.
		tabsContainer.addView(tab, position, layoutParams);
	}

	// Updates the text color with @selectedPosition
	private void updateTabStyles(boolean forced) {
		// Uses the same condition populateTabStrip used when it added tabs, so child i exists for
		// each i below pageCount.
		if (forced || pageCount > 1) {
			for (int i = 0; i < pageCount; i++) {
				View v = tabsContainer.getChildAt(i);
				v.setBackgroundResource(R.drawable.tab_strip_selector);
				TextView tab = (TextView) v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
				tab.setTypeface(tabTypeface, tabTypefaceStyle);
				if (i == selectedPosition) {
					tab.setTextColor(selectedTextColor);
				} else {
					tab.setTextColor(unselectedTextColor);
				}
			}
		}

	}

	/**
	 * Returns color's RGB with the given alpha: withAlpha(0xff336699, 0xB2) gives 0xB2336699.
	 */
	private static int withAlpha(int color, int alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	public void notifyDataSetChanged() {
		populateTabStrip(false, false);
	}

	/**
	 * 
	 * @param force
	 *            数据已经更改，需要重新定位文字
	 * @param doComputeTabs
	 *            文字已经更改，需要重新计算
	 */
	public void populateTabStrip(boolean force, boolean doComputeTabs) {
		// Tabs are rebuilt on every call; with one page or none and force false, the strip is left
		// empty.
		tabsContainer.removeAllViews();
		pageCount = viewPager.getAdapter().getCount();
		if (force || pageCount > 1) {
			// 是否重新计算，数据进行了改变，需要重新计算，只计算一次，并且计算所有标记
			if (doComputeTabs || !initialized) {
				initialized = true;
				expandTabs = true;
				if (tabPaddingHorizontal == 0) {
					tabPaddingHorizontal = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 16,
							getResources().getDisplayMetrics());
				}
				Rect bounds = new Rect();
				float maxWidth = 0;
				// Each page gets an equal share of the screen width, not of this view's width:
				// 1080 px over 2 pages gives 540.
				float width = getResources().getDisplayMetrics().widthPixels * 1.0f / pageCount;
				tabWidth = (int) width;
				for (int i = 0; i < pageCount; i++) {
					CharSequence title = viewPager.getAdapter().getPageTitle(i);
					if (title != null) {
						textPaint.getTextBounds(title.toString(), 0,
								title.length(), bounds);
						if (maxWidth < bounds.width()) {
							maxWidth = bounds.width();
						}
					}
				}
				// 文字超过textview width宽度
				if (maxWidth > width || (width - maxWidth) < tabTextPadding) {
					tabWidth = (int) width;
				} else {// textview width 还大于两边margin之和
					// With the default margins summing to 168, a 300 px title in a 540 px slot
					// leaves 240, so tabWidth becomes 540 - 168 = 372.
					if ((width - maxWidth) > tabMarginLeft + tabMarginRight) {
						/**
						 * tabWidth为宽度减去左右margin
						 */
						tabWidth = (int) (width - tabMarginLeft - tabMarginRight);

					}
					// textview width 大于文字，小于两边margin之和
					else {
						// Example: slot 540, text 400, padding 24: tabWidth 424, so tabMarginLeft
						// becomes 540 - 424 - 48 = 68, and never less than 0. This overwrite
						// persists into later recomputations.
						tabWidth = (int) (maxWidth + tabTextPadding);
						// 重新计算MarginLeft
						tabMarginLeft = Math.max(0, (int) (width - tabWidth - tabMarginRight));
						
					}
				}
				
				// expandTabs was set true a few lines above, so this always zeroes the padding;
				// the next recomputation restores it to 16 dp.
				if (expandTabs) {
					tabPaddingHorizontal = 0;
				}
			}
			
			// Tabs use the tabWidth from this computation or, when it was skipped, from an earlier
			// one.
			for (int i = 0; i < pageCount; i++) {
				CharSequence title = viewPager.getAdapter().getPageTitle(i);
				// A page with a null title gets an empty tab, so tab i is always page i.
				addTextTab(i, title != null ? title.toString() : "");
			}
		}

		updateTabStyles(force);
		// Tab positions are known only after layout, so this one-shot listener waits for it, syncs
		// selectedPosition to the pager and scrolls there. Each call adds a new listener.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						// removeGlobalOnLayoutListener is the pre-API-16 name of the same removal.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							getViewTreeObserver().removeGlobalOnLayoutListener(
									this);
						} else {
							getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						}

						selectedPosition = viewPager.getCurrentItem();
						scrollToChild(selectedPosition, 0);
					}
				});
		
		for (int i = 0; i < pageCount; i ++) {
			View v = tabsContainer.getChildAt(i);
			if (v != null) {
				Log.d("", "" + (float) v.getLeft() + (float) v.getRight());
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode()) {
			return;
		}
		final int height = getHeight();

		// 画选中tab下的指示线
		indicatorPaint.setColor(indicatorColor);

		// Null when no tabs exist; the line then collapses to the range 0 to 0.
		View selectedTab = tabsContainer.getChildAt(selectedPosition);
		float lineLeft = selectedTab != null ? selectedTab.getLeft() : 0;
		float lineRight = selectedTab != null ? selectedTab.getRight() : 0;

		// The selectedPosition bound makes sure a next tab exists. Example: tabs at 0–540 and
		// 540–1080 with offset 0.25 give a line from 135 to 675.
		if (positionOffset > 0f && selectedPosition < (pageCount - 1)) {
			View nextTab = tabsContainer.getChildAt(selectedPosition + 1);
			final float nextTabLeft = nextTab.getLeft();
			final float nextTabRight = nextTab.getRight();
			lineLeft = (positionOffset * nextTabLeft + (1f - positionOffset)
					* lineLeft);
			lineRight = (positionOffset * nextTabRight + (1f - positionOffset)
					* lineRight);
		}
		// 只有一个tab时，不显示指示线
		if (pageCount > 1) {
			// The indicator is indicatorHeight pixels tall, flush with the bottom edge.
			canvas.drawRect(lineLeft, height - indicatorHeight, lineRight,
					height, indicatorPaint);
		}

		/**
		 * 设置tab下的底部全屏幕的线
		 */
		indicatorPaint.setColor(underlineColor);
		// Drawn after the indicator, so it covers the indicator's bottom underlineHeight pixels.
		// It spans the whole tab container, not just the visible part.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(),
				height, indicatorPaint);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The state must come from onSaveInstanceState, or this cast fails.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		selectedPosition = savedState.scrollPosition;
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.scrollPosition = selectedPosition;
		return savedState;
	}

	/**
	 * Installed on the pager by setViewPager. It keeps the strip in step with swipes and forwards
	 * each event to pageChangeListener.
	 */
	private class PageChangeRelay implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			if (pageCount > 1) {
				// When a swipe settles, snap the strip to the page the pager ended on.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					scrollToChild(viewPager.getCurrentItem(), 0);
				}

				if (pageChangeListener != null) {
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (pageCount > 1) {
				selectedPosition = position;
				CustomTabStrip.this.positionOffset = positionOffset;

				View selectedTab = tabsContainer.getChildAt(position);
				// Scrolls proportionally into the swipe: a 540 px tab at offset 0.5 adds 270 px.
				int extraWidth = (int) (positionOffset * selectedTab.getWidth());
				scrollToChild(position, extraWidth);
				invalidate();

				if (pageChangeListener != null) {
					pageChangeListener.onPageScrolled(position, positionOffset,
							positionOffsetPixels);
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (pageCount > 1) {
				selectedPosition = position;
				// Only text colors change on selection; the indicator follows from onPageScrolled.
				updateTabStyles(false);

				if (pageChangeListener != null) {
					pageChangeListener.onPageSelected(position);
				}
			}
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		if (viewPager.getAdapter() == null) {
			throw new IllegalStateException(
					"ViewPager does not have adapter instance.");
		}
		// Removes every listener, including any earlier relay, so repeat calls do not
		// double-register; other code must listen through setOnPageChangeListener.
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(pageRelay);
		notifyDataSetChanged();
	}

}
