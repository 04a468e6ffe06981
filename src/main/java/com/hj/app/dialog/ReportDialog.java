/*
 * Modal report form where the user picks one of four reason categories, types a free-text reason,
 * and has the result handed back through ReportListener. The constructor builds the window,
 * inflates the layout and wires every click before the dialog is shown. The choices are not kept
 * in the dialog itself but are written to static fields on AppConfig. The category is written on
 * every radio tap, and the text only when Report is pressed with non-empty input.
 */
package com.hj.app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hj.app.common.CommonUtils;
import com.hj.evecams.AppConfig;

import com.kkk.buddycamp.R;

/**
 * 신고 다이얼로그
 */
public class ReportDialog extends android.app.Dialog implements View.OnClickListener {

    /**
     * Indexes 0 to 3 hold radio positions 1 to 4; the array is filled in initViews.
     */
    private Button[] radioButtons = new Button[4];
    private EditText inputField;
    private ReportListener listener;

    /**
     * Field initializers run right after the super constructor call, so getContext() is already
     * available here. The order matches radioButtons, so index i labels button i.
     */
    private String[] radioLabels = new String[]{
            getContext().getResources().getString(R.string.str_report_radio1),
            getContext().getResources().getString(R.string.str_report_radio2),
            getContext().getResources().getString(R.string.str_report_radio3),
            getContext().getResources().getString(R.string.str_report_radio4)};

    public ReportDialog(Context context, ReportListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Shows the soft keyboard when the window opens and resizes the window so the input stays
        // above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_report);

        this.listener = listener;

        // Must run after setContentView, since it looks up views in the inflated layout.
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void initViews() {
        View mView = findViewById(R.id.rl_content_bg);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboard(getOwnerActivity());
            }
        });
        mView = findViewById(R.id.btn_cancel);
        mView.setOnClickListener(this);
        mView = findViewById(R.id.btn_report);
        mView.setOnClickListener(this);
        mView = findViewById(R.id.fl_close);
        mView.setOnClickListener(this);

        mView = findViewById(R.id.lly_radio1);
        mView.setOnClickListener(this);
        mView = findViewById(R.id.lly_radio2);
        mView.setOnClickListener(this);
        mView = findViewById(R.id.lly_radio3);
        mView.setOnClickListener(this);
        mView = findViewById(R.id.lly_radio4);
        mView.setOnClickListener(this);

        radioButtons[0] = (Button) findViewById(R.id.btn_report_radio1);
        radioButtons[1] = (Button) findViewById(R.id.btn_report_radio2);
        radioButtons[2] = (Button) findViewById(R.id.btn_report_radio3);
        radioButtons[3] = (Button) findViewById(R.id.btn_report_radio4);

        inputField = (EditText) findViewById(R.id.ID_ET_REPORT);

        // 초기값 설정
        selectRadio(1);
    }

    @Override
    public void onBackPressed() {
        // 취소 처리
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only this button calls onCancel; the close control and the back key dismiss without
            // notifying the listener.
            case R.id.btn_cancel:
                // 전송 안함.
                listener.onCancel();
                dismiss();
                break;
            case R.id.fl_close:
                dismiss();
                break;
            // The dialog stays open after onReport, and closing it is left to the listener, which
            // receives this instance. The input is not trimmed, so a single space counts as a
            // reason.
            case R.id.btn_report:
                String reportReason = inputField.getText().toString();

                if (reportReason != null && reportReason.length() >= 1) {
                    AppConfig.reportText = reportReason;
                    listener.onReport(this);
                } else {
                    String message = getContext().getResources().getString(R.string.report_dialog_msg);
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.lly_radio1:
                selectRadio(1);
                break;
            case R.id.lly_radio2:
                selectRadio(2);
                break;
            case R.id.lly_radio3:
                selectRadio(3);
                break;
            case R.id.lly_radio4:
                selectRadio(4);
                break;
        }
    }

    /**
     * 신고 라디오 버튼을 선택한다
     *
     * @param position 1부터 시작하는 버튼 위치
     */
    private void selectRadio(int position) {
        // Example: position 3 selects radioButtons[2], stores radioLabels[2] in
        // AppConfig.reportCategory and deselects the other three. Position 0 or anything above 4
        // deselects all four and leaves the stored category unchanged.
        for (int i = 0; i < 4; i++) {
            if (position - 1 == i) {
                radioButtons[i].setSelected(true);
                AppConfig.reportCategory = radioLabels[i];
            } else {
                radioButtons[i].setSelected(false);
            }
        }
    }

    public interface ReportListener {
        /**
         * 신고
         *
         * @param dialog - 다이얼로그
         */
        void onReport(ReportDialog dialog);

        /**
         * 취소
         */
        void onCancel();
    }
}
