/*
 * Subclass of the support ViewPager with only the inflation constructor, so it can be declared in
 * XML layouts but not built from code.
 */
package com.hj.app.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that holds the zoomable photos of PhotoViewPagerActivity.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
