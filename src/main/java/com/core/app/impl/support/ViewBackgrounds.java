/*
 * Static helpers that set view backgrounds: a filled oval drawable, or the theme's selectable item
 * background, either bounded or borderless.
 */
package com.core.app.impl.support;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.util.getapk.R;

public class ViewBackgrounds {

    /**
     * Width and height both take diameter, so the oval is a circle at its intrinsic size.
     */
    public static Drawable createCircleDrawable(int diameter, int color) {
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(diameter, diameter);
        shape.setColor(color);
        return shape;
  }

    public static void setSelectableBackground(View view) {
        if(view == null) {
            return;
        }

        int attrs[] = new int[]{R.attr.selectableItemBackground};
        // The attribute is resolved against the theme of the view's own context; the typed array
        // must be recycled after reading.
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs);
        // An attribute the theme does not define yields 0, which clears the background.
        int backgroundResId = typedArray.getResourceId(0, 0);
        view.setBackgroundResource(backgroundResId);
        typedArray.recycle();
    }

    public static void setBorderlessBackground(View view) {
        if(view == null) {
            return;
        }

        // Same steps with the borderless variant, whose ripple is not clipped to the view's
        // bounds.
        int attrs[] = new int[]{R.attr.selectableItemBackgroundBorderless};
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs);
        int backgroundResId = typedArray.getResourceId(0, 0);
        view.setBackgroundResource(backgroundResId);
        typedArray.recycle();
    }


}
