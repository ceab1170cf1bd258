package com.talnemex.utils.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A view filled with one colour; while "invisible" it keeps its place but draws nothing.
 */
public class BackView extends View
{
	private final int mColor;
	private boolean mInvisible = false;

	public BackView(Context context, int color)
	{
		super(context);
		mColor = color;
	}

	public void setInvisible(boolean invisible)
	{
		if (mInvisible != invisible)
		{
			mInvisible = invisible;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!mInvisible)
		{
			canvas.drawColor(mColor);
		}
	}
}
