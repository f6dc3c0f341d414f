/*
 * Holds static helpers that draw a drawable resource into a new bitmap at a chosen scale.
 */
package net.dorrevio.archangel.android.utool.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * View用ユーティリティ
 */
public class ViewUtil {

	/**
	 * リソース画像を指定倍率に拡大したBitmapを返す（ImageButton用）
	 */
	public static Bitmap changeSizeButton(Context context, int resId, double scale) {
		Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
		// Math.max keeps each side at least 1 pixel, because createBitmap rejects zero sizes; for
		// example, 48 times 1.5 gives 72, while 48 times 0.01 truncates to 0 and becomes 1.
		int width = Math.max(1, (int) (drawable.getIntrinsicWidth() * scale));
		int height = Math.max(1, (int) (drawable.getIntrinsicHeight() * scale));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds stretch the drawable over the whole scaled bitmap; without them it would draw
		// with its current bounds instead.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

}
