// Stand-in for ViewPagerIndicator's CirclePageIndicator: one circle per page of a ViewPager, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener
{
	private final float mRadius;
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private int mCurrentPage;

	/**
	 * Reads none of the attrs styling the library applies; radius is 3 dp, stroke 1 dp, both grey.
	 */
	public CirclePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(density);
		mStrokePaint.setColor(0xFF808080);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(0xFF808080);
	}

	/**
	 * Accepts a pager without an adapter, which the library rejects with IllegalStateException.
	 */
	public void setViewPager(ViewPager viewPager)
	{
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(this);
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	private int getPageCount()
	{
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getPageCount();
		// Circles are one diameter apart, with room for the stroke.
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * 2 * mRadius + 2 * mStrokePaint.getStrokeWidth());
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2 * mStrokePaint.getStrokeWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;
		float step = 4 * mRadius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++)
		{
			float x = left + i * step;
			if (i == mCurrentPage)
				canvas.drawCircle(x, y, mRadius, mFillPaint);
			canvas.drawCircle(x, y, mRadius, mStrokePaint);
		}
	}

	/**
	 * Empty; the library slides the fill while scrolling unless snap is set.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		mCurrentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
