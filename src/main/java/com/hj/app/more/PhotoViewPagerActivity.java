/*
 * Shows a list of image URIs as a swipeable, zoomable gallery that opens at a chosen index, with
 * an "n/total" label and a close button. onCreate reads the "photo_url" list and "select_position"
 * from the launching Intent and hands pages to the inner PagerAdapter. It then keeps the label in
 * step with the selected page. The adapter builds one PhotoView page per URI on demand and loads
 * it with Picasso, and the pager removes pages it no longer holds.
 */
package com.hj.app.more;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.PhotoViewPager;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoViewPagerActivity extends BaseActivity{

	private ArrayList<String> photoUrls;
	private ViewPager viewPager;
	private TextView pageCountText;
	/**
	 * Zero-based index of the page to open first; it is 0 when the Intent carries no
	 * "select_position".
	 */
	private int selectedPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        
        viewPager = (PhotoViewPager) findViewById(R.id.view_pager);
        photoUrls = (ArrayList<String>) getIntent().getSerializableExtra("photo_url");
        selectedPosition = getIntent().getIntExtra("select_position", 0);
        
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(selectedPosition);
        // The listener is attached after setCurrentItem, so the opening position never reaches
        // onPageSelected; the label for it is set directly further down.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	// With a single photo the label is never written and keeps whatever the layout
            	// gives it. Position is zero-based: page 0 of 5 shows "1/5".
            	if(photoUrls.size() > 1){
            		pageCountText.setText((position+1)+"/"+photoUrls.size()); 
            	}
            }

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
        });
        
        pageCountText = (TextView)findViewById(R.id.txt_image_count);
		if(photoUrls.size() > 1){
			pageCountText.setText((selectedPosition+1)+"/"+photoUrls.size()); 
		}
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
	
	class PhotoPagerAdapter extends PagerAdapter {

        /**
         * Inflates a page without attaching it and sets the smallest zoom to 0.8, so the image can
         * shrink a little below its fitted size. It then starts an asynchronous Picasso load
         * scaled to fit inside the view; an empty URI leaves the page blank. The view is added to
         * the container here, as instantiateItem requires, and it also serves as the page's key
         * object.
         */
        public View createPageView(ViewGroup container, int position) {
            final View view = ((LayoutInflater) getSystemService(
                    LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_photo_view, container, false);
            PhotoView imageView = (PhotoView) view.findViewById(R.id.photoview);
            imageView.setMinimumScale(0.8f);
            if(!TextUtils.isEmpty(photoUrls.get(position))){
            	Picasso.get().load(Uri.parse(photoUrls.get(position))).fit().centerInside().into(imageView);
            }
            container.addView(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            return view;
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own View, so this identity check matches the object
            // instantiateItem returned.
            return view == object;
        }
    }
	
}
