/*
 * Drop-down menu with three actions (friend, block, report) shown under a view of the host
 * activity. The constructor inflates the menu and sets it up once, and showAtAnchor positions it.
 * A tap on an action dismisses the popup first and then reports the matching ActionType to the
 * optional ActionListener.
 */
package com.hj.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.kkk.buddycamp.R;

public class UserActionPopup extends PopupWindow implements View.OnClickListener {

    public enum ActionType {
        friend, block, report
    }

    /**
     * Kept so showAtAnchor can look up the anchor view by id in the activity's layout.
     */
    private Activity activity;

    private View contentView;

    private ActionListener listener;

    public UserActionPopup(Activity activity) {
        super(activity);
        this.activity = activity;

        // 기본옵션
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.popup_menu, null);
        setContentView(contentView);
        // 팝업창의 크기를 랩 컨텐츠로 한다
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // 외부클릭이 PopupWindow를 닫도록 한다
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // 팝업창 배경색 투명
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View mRlyBlock = contentView.findViewById(R.id.rly_block);
        mRlyBlock.setOnClickListener(this);
        View mRlyReport = contentView.findViewById(R.id.rly_report);
        mRlyReport.setOnClickListener(this);
        View mRlyFriend = contentView.findViewById(R.id.rly_friend);
        mRlyFriend.setOnClickListener(this);
    }

    /**
     * 지정한 뷰 아래에 팝업 메뉴를 표시한다
     *
     * @param viewId   기준이 될 뷰의 id
     */
    public void showAtAnchor(int viewId) {
        // The anchor id must exist in the activity's current layout. The offsets are 0 and -8 dp,
        // which lifts the popup slightly over the anchor's bottom edge. At density 2.0 the y
        // offset is (int)(-16 + 0.5) = -15, since the cast truncates toward zero.
        showAsDropDown(activity.findViewById(viewId), dpToPx(activity, 0), dpToPx(activity, -8));
    }

    @Override
    public void onClick(View v) {
        ActionType actionType = null;

        // The popup is closed before the listener is called, so it is already gone when the
        // listener runs.
        dismiss();

        switch (v.getId()) {
            case R.id.rly_friend:
                actionType = ActionType.friend;
                break;
            case R.id.rly_block:
                actionType = ActionType.block;
                break;
            case R.id.rly_report:
                actionType = ActionType.report;
                break;
        }

        if (listener != null) {
            listener.onActionSelected(actionType);
        }
    }

    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before the cast to round positive values: 10 dp at density 1.5 is 15.0 + 0.5 =
        // 15.5, giving 15, and 3 dp at 1.5 is 4.5 + 0.5 = 5.0, giving 5.
        return (int) (dp * density + 0.5f);
    }


    // -----------------------------------
    //   리스너
    // -----------------------------------
    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        /**
         * 팝업 메뉴 클릭
         */
        void onActionSelected(ActionType type);
    }

}
