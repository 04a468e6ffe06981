/*
 * Full-screen guide dialog that shows three weekly and three daily ranking reward amounts.
 * onCreateDialog builds a white, untitled window sized to the screen around an empty placeholder.
 * onCreateView then inflates the guide layout, fills six labels from two colon-separated strings
 * read from MyApplication, and wires the close and OK controls to dismiss.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hj.app.common.CommonUtils;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

/**
 * 다이얼로그
 */
public class RankingRewardDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Placeholder content only; DialogFragment later installs the view returned by
        // onCreateView as the dialog's content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The no-title feature must be requested before setContentView on the next line, because
        // Android rejects feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Makes the window fill the screen in both directions instead of using the default dialog
        // width.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_ranking_reward_guide, container, false);

        // Each string is expected to hold at least three colon-separated integers, one per rank;
        // for example "3000:2000:1000" puts 3000 on the first-rank label. Only indexes 0 to 2 are
        // read and anything after the third part is ignored; Long.parseLong throws on a
        // non-numeric part.
        String[] weekRankPiont = MyApplication.getRankWeekPoint().split(":");
        String[] dayRankPoint = MyApplication.getRankDailyPoint().split(":");

        TextView tvWeekRankPoint1 = (TextView)view.findViewById(R.id.tv_week_rank_point1);
        tvWeekRankPoint1.setText(CommonUtils.formatNumber(Long.parseLong(weekRankPiont[0])) + "P");
        TextView tvWeekRankPoint2 = (TextView)view.findViewById(R.id.tv_week_rank_point2);
        tvWeekRankPoint2.setText(CommonUtils.formatNumber(Long.parseLong(weekRankPiont[1])) + "P");
        TextView tvWeekRankPoint3 = (TextView)view.findViewById(R.id.tv_week_rank_point3);
        tvWeekRankPoint3.setText(CommonUtils.formatNumber(Long.parseLong(weekRankPiont[2])) + "P");

        TextView tvDayRankPoint1 = (TextView)view.findViewById(R.id.tv_day_rank_point1);
        tvDayRankPoint1.setText(CommonUtils.formatNumber(Long.parseLong(dayRankPoint[0])) + "P");
        TextView tvDayRankPoint2 = (TextView)view.findViewById(R.id.tv_day_rank_point2);
        tvDayRankPoint2.setText(CommonUtils.formatNumber(Long.parseLong(dayRankPoint[1])) + "P");
        TextView tvDayRankPoint3 = (TextView)view.findViewById(R.id.tv_day_rank_point3);
        tvDayRankPoint3.setText(CommonUtils.formatNumber(Long.parseLong(dayRankPoint[2])) + "P");

        // The close control and the OK button both just dismiss; nothing is saved or reported
        // back.
        view.findViewById(R.id.fl_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissDialog();
            }
        });

        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissDialog();
            }
        });

        return view;
    }

    private void dismissDialog()
    {
        dismiss(); //다이얼로그 닫기
    }
}
