/*
 * Holds a menu entry's title and icon, resolved once from resource ids when the item is built.
 */
package com.talretix.aftermarket.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** 弹出菜单的一项：标题和图标 */
public class ActionItem {
	public CharSequence mTitle;
	public Drawable mDrawable;

	public ActionItem(Context context, int titleId, int drawableId) {
		mTitle = context.getResources().getText(titleId);
		mDrawable = context.getResources().getDrawable(drawableId);
	}
}
