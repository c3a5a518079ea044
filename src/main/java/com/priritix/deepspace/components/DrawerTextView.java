/*
 * A TextView that applies a font loaded from the app's assets in every constructor, so views
 * inflated from XML and views built in code look the same.
 */
package com.priritix.deepspace.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawerTextView extends TextView{

    public DrawerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DrawerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawerTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Typeface.createFromAsset reads the file again for each new view, and it throws if the asset
     * name is not found.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "MFXingHei_Noncommercial-Light.otf");
        setTypeface(tf);
    }
}
