/*
 * Custom view with only the three standard constructors, so it draws and behaves like a plain
 * View.
 */
package com.oblatix.smartdevicemanager.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class EWCheck extends View
{
	public EWCheck(Context context)
	{
		super(context);
	}

	public EWCheck(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EWCheck(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
}
