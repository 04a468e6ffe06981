/*
 * ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch handlers
 * return false, so the pager neither intercepts touches from its children nor acts on its own. In
 * that state pages can change only from code.
 */
package com.hj.app.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;


    public CustomViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);
        // Paging starts enabled, so the pager behaves like a plain ViewPager until
        // setPagingEnabled(false) is called.
        pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (pagingEnabled) {

            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (pagingEnabled) {

            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {

        pagingEnabled = enabled;
    }
}
