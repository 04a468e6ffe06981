/*
 * Full-screen single-choice list dialog. Callers set items, selectedItem and itemKey before
 * showing it. onCreateView inflates the frame, and populateItems builds one row per item, each
 * item encoded as a key and a label joined by "#t". Tapping a row reports the caller's itemKey
 * together with that row's key and label to the optional SelectListener, then dismisses.
 */
package com.hj.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kkk.buddycamp.R;

/**
 * 다이얼로그
 */
public class SelectListDialog extends AppCompatDialogFragment {

    /**
     * Each entry has the form key#tlabel; the array must be non-null by the time the view is
     * created.
     */
    public String[] items;
    /**
     * Compared against labels, not keys, to decide which row starts checked.
     */
    public String selectedItem;
    /**
     * Not used to build the list; it is passed back unchanged as the first argument of
     * onItemSelected.
     */
    public String itemKey;

    TextView titleView;
    LinearLayout itemList;

    private SelectListener listener;
    private LayoutInflater inflater = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_selectlist, container, false);
        titleView = (TextView) view.findViewById(R.id.tv_Title);
        itemList = (LinearLayout) view.findViewById(R.id.ll_ItemList);


        // Stored for populateItems, which inflates every row with it.
        this.inflater = inflater;
        populateItems();
        return view;
    }

    private void populateItems()
    {
        // Clears earlier rows so that a repeated call does not duplicate the list.
        itemList.removeAllViews();

        for (int i = 0; i < items.length; i++) {
            View item = inflater.inflate(R.layout.item_selectlist, null);
            LinearLayout itemLayout = (LinearLayout)item.findViewById(R.id.ll_item);
            TextView itemName = (TextView)item.findViewById(R.id.tv_item_name);
            final ImageView image = (ImageView)item.findViewById(R.id.iv_check);

            // split takes a regex, but "#t" has no special characters, so it splits on the literal
            // text; "7#tBlue" gives key "7" and label "Blue". An entry without "#t" yields a
            // single part, and split[1] throws.
            String[] split = items[i].split("#t");
            final String key = split[0]; // Key
            final String label = split[1]; // Name
            itemName.setText(label);

            if (selectedItem != null && selectedItem.equals(label)) {
                image.setImageResource(R.mipmap.ic_checkbox_on);
            }else {
                image.setImageResource(R.mipmap.ic_checkbox_off);
            }

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is optional; dismiss() runs after it either way.
                    if (listener != null)
                        listener.onItemSelected(itemKey, key, label);

                    dismiss();
                }
            });

            itemList.addView(item);
        }

    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    public interface SelectListener {
        void onItemSelected(String type, String key, String value);
    }

}
