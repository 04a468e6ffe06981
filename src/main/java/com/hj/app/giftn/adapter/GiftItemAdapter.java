/*
 * Builds list rows for individual gifts from a JSON array string, each row showing a title, a
 * price passed through CommonUtils.formatNumber and an image loaded by Picasso. Rows are parsed by
 * loadItems, from the constructor or from setData after a clear. getView binds one row per
 * position and tags the clickable container with it, so the shared listener can map a tap back to
 * a row through getItem.
 */
package com.hj.app.giftn.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hj.app.common.CommonUtils;
import com.hj.app.model.GiftItem;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftItemAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = null;
	
	public int selectedPosition = 0;
	private Activity activity;
	private List<GiftItem> items = new ArrayList<GiftItem>();
	private View.OnClickListener  clickListener; 
	
	public GiftItemAdapter( Activity activity, String result, View.OnClickListener listener ) {
		this.activity = activity;
		this.clickListener = listener;
		
		// An empty string means no rows. Any other text is parsed.
		if(!result.equals("")){
			loadItems(result);
		}

		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the current items with the parsed content.
	 */
	public void setData( String content ){
		items.clear();
		loadItems( content );
	}

	/**
	 * Appends, so direct callers add to the existing rows. Each element needs idx, code, title,
	 * img and price. A missing or mistyped key throws JSONException, the empty catch ends the
	 * loop, and rows added before it remain.
	 */
	public void loadItems( String content ){
		try {
        	JSONArray ja = new JSONArray( content );
        	for( int i=0;i<ja.length();i++){
	 			
        		JSONObject item = ja.getJSONObject( i );
    			GiftItem info = new GiftItem();
    			info.index = item.getInt( "idx" );
    			info.code = item.getString( "code" );
    			info.title = item.getString( "title" );
    			info.img = item.getString( "img" );
    			// getInt requires price to be a number or numeric text. Otherwise parsing stops at
    			// this element.
    			info.price = item.getInt( "price" );
    			
    			items.add( info );
 			}
		} catch (JSONException e) {
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int pos, View v, ViewGroup group) {
		
		if (v == null)
			v = inflater.inflate(R.layout.item_gift_item_list, null);
		
		LinearLayout item = (LinearLayout) v.findViewById(R.id.ll_item_main);
		ImageView img = (ImageView) v.findViewById(R.id.img_item_img);
		TextView title = (TextView) v.findViewById(R.id.tv_item_title);
		TextView price = (TextView) v.findViewById(R.id.tv_item_price);

		// The position tag is rewritten on every bind because views are recycled across positions.
		item.setTag(pos);
        item.setOnClickListener( clickListener );
		
		GiftItem item_data = items.get( pos );
		title.setText( item_data.title );
		price.setText( CommonUtils.formatNumber( item_data.price ) );
		

		// A null or empty img shows the placeholder at once instead of calling Picasso, which also
		// replaces any image left from a recycled row.
		if (item_data.img != null && item_data.img.length() > 0) {
			Picasso.get().load(Uri.parse(item_data.img))
					.fit().placeholder(R.mipmap.ic_chatroom_gift)
					.into(img);
		}else
			img.setImageResource(R.mipmap.ic_chatroom_gift);
		return v;
	}
	
}
