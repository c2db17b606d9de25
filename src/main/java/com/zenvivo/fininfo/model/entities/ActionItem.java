package com.zenvivo.fininfo.model.entities;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Action item, displayed as menu with icon and text.
 */
public class ActionItem{
	/**
	 * Fields are public and mutable, so callers may read or replace the icon and title directly
	 * after construction.
	 */
	public Drawable mDrawable;
	public CharSequence mTitle;

	/**
	 * Constructor
	 */
	public ActionItem(Drawable drawable, CharSequence title){
		this.mDrawable = drawable;
		this.mTitle = title;
	}

	/**
	 * Constructor
	 * @param context Context
	 * @param titleId Action item title resource id
	 * @param drawableId Action item drawable resource id
	 */
	public ActionItem(Context context, int titleId, int drawableId){
		mTitle = context.getResources().getText(titleId);
		mDrawable = context.getResources().getDrawable(drawableId);
	}

	/**
	 * Constructor
	 * @param context Context
	 * @param title Action item title
	 * @param drawableId Action item drawable resource id
	 */
	public ActionItem(Context context, CharSequence title, int drawableId){
		mTitle = title;
		mDrawable = context.getResources().getDrawable(drawableId);
	}

	/**
	 * Constructor
	 * @param context Context
	 * @param title Action item title
	 */
	public ActionItem(Context context, CharSequence title){
		mTitle = title;
		// A text-only item has no icon, so anything drawing this item must handle a null drawable.
		mDrawable = null;
	}

}
