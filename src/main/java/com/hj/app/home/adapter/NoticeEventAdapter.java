/*
 * Shows either notice entries or event entries, depending on the type set by the last loadItems
 * call. loadItems parses a JSON array into NoticeItem records, each with fixed admin and category
 * values, and replaces the current list. getView inflates a new row for every position and never
 * reuses convertView. Notice rows highlight and open a bracketed link from the content. Event rows
 * show a progress label and a photo, and on click either open a URL with query parameters or show
 * a toast. The caller must call notifyDataSetChanged after loadItems.
 */
package com.hj.app.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.common.XorCipher;
import com.hj.app.model.NoticeItem;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeEventAdapter extends BaseAdapter {
    /**
     * 0 selects notice layout and parsing; any other value selects event layout and parsing.
     * getView reads this on every call, so it must match the data last loaded.
     */
    public int type = 0;
    private Activity activity;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private List<NoticeItem> items = new ArrayList<NoticeItem>();
    public int selectedPosition = 0;

    /**
     * The list starts empty; nothing is shown until loadItems fills it.
     */
    public NoticeEventAdapter(Activity activity, String payload, View.OnClickListener listener) {
        this.activity = activity;
        this.clickListener = listener;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Synchronized so two loads cannot interleave their clear and add steps. The list is cleared
     * only after the payload parses as an array. A bad payload leaves the old items in place. A
     * bad element stops the loop and leaves only the records read so far; the parser's message is
     * shown as a toast.
     */
    public synchronized void loadItems(String payload, int type) {
        this.type = type;
        JSONArray jsonArray;

        try {
            if (type == 0) {
                jsonArray = new JSONArray(payload);
                items.clear();

                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    // The notice title and body slots come from the JSON "ind", "content" and
                    // "time" keys. Every other slot is a constant, and the app key comes from
                    // MyApplication.
                    NoticeItem record = new NoticeItem(item.getString("ind"),
                            MyApplication.getAppKey(activity),
                            "admin",
                            "",
                            "noti",
                            "공지사항",
                            "",
                            "",
                            item.getString("content"),
                            "",
                            "",
                            item.getString("time"),
                            "",
                            "",
                            "");
                    items.add(record);
                }
            } else {
                jsonArray = new JSONArray(payload);
                items.clear();

                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    // Event records also take "status", "target_url" and "img_url". getString
                    // throws JSONException if any key is missing, which ends the loop.
                    NoticeItem record = new NoticeItem(item.getString("ind"),
                            MyApplication.getAppKey(activity),
                            "admin",
                            item.getString("status"),
                            "event",
                            "이벤트",
                            "",
                            "",
                            item.getString("target_url"),
                            "",
                            item.getString("img_url"),
                            item.getString("time"),
                            "",
                            "",
                            "");

                    items.add(record);
                }
            }
        } catch (JSONException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, so no view state carries over between positions
        // and the convertView argument is ignored.
        if (type == 0) {
            convertView = inflater.inflate(R.layout.item_notice_list, null);
        } else {
            convertView = inflater.inflate(R.layout.item_event_list, null);
        }

        final NoticeItem item = items.get(position);

        if (type == 0) {
            String content = item.getContent();
            final TextView contentText = (TextView) convertView.findViewById(R.id.tv_content);

            if (!TextUtils.isEmpty(content) && content.contains("http")) {
                SpannableStringBuilder sb = new SpannableStringBuilder(content);
                int linkStart = content.indexOf("[");
                int linkEnd = content.indexOf("]") + 1;
                // Highlight the bracketed link only when the brackets are present
                if (linkStart >= 0 && linkEnd > linkStart) {
                    sb.setSpan(new ForegroundColorSpan(Color.parseColor("#5F00FF")), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                contentText.setText(sb);
            } else {
                contentText.setText(content);
            }

            TextView timeText = (TextView) convertView.findViewById(R.id.tv_time);

            // Any exception while setting the time is swallowed, leaving the layout's default
            // text.
            try {
                timeText.setText(item.getTime());
            } catch (Exception e) {

            }

            convertView.findViewById(R.id.ll_notice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!TextUtils.isEmpty(item.getContent()) && item.getContent().contains("http")) {
                            String address = item.getContent().substring(item.getContent().indexOf("[http") + 1, item.getContent().indexOf("]"));
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                            activity.startActivity(i);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        } else {
            RelativeLayout mark = (RelativeLayout) convertView.findViewById(R.id.rl_mark);
            TextView statusText = (TextView) convertView.findViewById(R.id.tv_status);

            // "1" is shown as in progress with the mark hidden. "2" is ended and any other value
            // is being prepared, both with the overlay mark visible. The click handler below uses
            // the same three cases.
            if (item.getType().equals("1")) {
                mark.setVisibility(View.GONE);
                statusText.setText("진 행 중");
            } else if (item.getType().equals("2")) {
                mark.setVisibility(View.VISIBLE);
                statusText.setText("종 료 됨");
            } else {
                mark.setVisibility(View.VISIBLE);
                statusText.setText("준 비 중");
            }

            final ImageView photoImage = (ImageView) convertView.findViewById(R.id.iv_photo);

            // The photo is fitted to the view without cropping and has no placeholder, so a row
            // shows nothing until loading succeeds.
            Picasso.get().load(Uri.parse(item.getPhotoUrl()))
                    .fit()
                    .into(photoImage);

            // Only in-progress items whose content contains "http" open a browser. Ended and
            // not-yet-started items only show a long toast.
            convertView.findViewById(R.id.rl_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getType().equals("1")) {
                        if (!TextUtils.isEmpty(item.getContent()) && item.getContent().contains("http")) {
                            try {
                                // The app key is passed through XorCipher.encrypt and then
                                // URL-encoded as UTF-8. The appid value is encrypted but not
                                // URL-encoded. The current time in milliseconds is appended as
                                // smtp. The content is used as the base URL, so it must not
                                // already contain a query string.
                                String address = item.getContent() + "?id=" + URLEncoder.encode(XorCipher.encrypt(MyApplication.getAppKey(activity)), "UTF-8") + "&appid=" + XorCipher.encrypt("your_app_id") + "&smtp=" + System.currentTimeMillis();
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                                activity.startActivity(i);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (item.getType().equals("2")) {
                        Toast.makeText(activity, "이벤트 종료되었습니다.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "이벤트 준비중입니다.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return convertView;
    }
}
