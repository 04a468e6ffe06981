/*
 * Form for requesting that points be paid out to a bank account. onCreate reads the payout rate
 * and the minimum from string extras, builds the form, then calls loadUserInfo. That fetches any
 * pending refund and the last used bank details to prefill the fields. The amount field is read in
 * units of 10000 points, and a live preview shows the converted value using backPercent. On
 * submit, validateAndSubmit checks the fields in a fixed order and passes the full point total to
 * submitRequest. submitRequest refuses while a request is running or a pending refund exists. On
 * success it broadcasts an update and closes the screen once the confirmation dialog is
 * acknowledged.
 */
package com.hj.app.cashback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.base.BaseActivity;
import com.hj.app.common.CommonUtils;
import com.hj.app.dialog.SelectListDialog;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CashbackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bank chosen in the picker, passed back to it as the preselected item. Prefilling from the
     * server sets only bankText, so this stays null until the user picks a bank.
     */
    private String selectedBank;
    private EditText accountNameInput;
    private EditText phoneNumberInput;
    private EditText residentNumberInput;
    private EditText addressInput;
    private TextView bankText;
    private EditText accountNumberInput;
    private EditText pointInput;
    private TextView realPointText;
    /**
     * The same tag is used to add the bank picker fragment and to find it again in onBackPressed.
     */
    private final String selectBankTag = "SELECT_BANK";
    /**
     * Blocks a second submit while one is in flight. Set before the request and cleared on the UI
     * thread when the callback arrives, whatever the result.
     */
    private boolean requesting;
    /**
     * Stored as a fraction, not a percent: an extra of "10" becomes 0.1.
     */
    private float backPercent = 0.0f;
    /**
     * Minimum request in units of 10000 points, so 3 means 30000 points.
     */
    private int backMinValue = 1;

    /**
     * Server's refunding amount multiplied by backPercent. Any nonzero value makes submitRequest
     * refuse a new request.
     */
    double pendingRefund = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashback);

        requesting = false;

        try {
            // A missing or non-numeric extra throws, and the catch finishes the activity. So does
            // any exception from initViews or loadUserInfo, such as a stored point balance that is
            // not a number.
            backPercent = Float.parseFloat(getIntent().getStringExtra("backPercent"))/100;
            backMinValue = Integer.parseInt(getIntent().getStringExtra("backMinValue"));
            initViews();
            loadUserInfo();
        } catch (Exception e) {
            finish();
        }
    }

    private void initViews() {

        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.rl_content_bg).setOnClickListener(this);
        findViewById(R.id.ll_sv_content).setOnClickListener(this);
        findViewById(R.id.tv_request).setOnClickListener(this);

        accountNameInput = (EditText)findViewById(R.id.et_account_name);
        phoneNumberInput = (EditText)findViewById(R.id.et_phone_number);
        residentNumberInput = (EditText)findViewById(R.id.et_resident_number);
        addressInput = (EditText)findViewById(R.id.et_address);
        bankText = (TextView)findViewById(R.id.tv_bank);
        bankText.setOnClickListener(this);

        accountNumberInput = (EditText)findViewById(R.id.et_account_number);
        pointInput = (EditText)findViewById(R.id.et_request_point);
        // Recomputes the converted-value preview on every edit of the amount field.
        pointInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text shows 0 directly, because Long.parseLong would throw on an empty
                // string.
                if (s.length() != 0)
                    updateRealPoint();
                else
                    realPointText.setText("0");

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Below this, the current balance is displayed formatted, and the minimum is displayed as
        // entered in units of 10000.
        realPointText = (TextView)findViewById(R.id.tv_real_point);
        ((TextView)findViewById(R.id.tv_point)).setText(CommonUtils.formatNumber(Long.parseLong(MyApplication.getPoint())));

        ((TextView)findViewById(R.id.tv_limit_point)).setText( backMinValue+"" );
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden on every click before the view-specific action runs.
        CommonUtils.hideKeyboard(this);

        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;

            // Taps on the background or the scroll content only dismiss the keyboard.
            case R.id.ll_sv_content:
            case R.id.rl_content_bg:
                hideKeyboard();
                break;

            case R.id.tv_bank:
                showBankPicker(selectBankTag);
                break;

            case R.id.tv_request:

                validateAndSubmit();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // If the bank picker fragment is attached, Back removes it and keeps this screen open.
        // Otherwise Back behaves normally.
        Fragment selectBankDlg = getSupportFragmentManager().findFragmentByTag(selectBankTag);
        if (null != selectBankDlg) {

            removeFragment(selectBankTag);

        } else {

            super.onBackPressed();
        }
    }

    private void updateRealPoint() {

        // Amount times 10000 times the rate, rounded. Input 5 with backPercent 0.1 gives 5 * 10000
        // * 0.1 = 5000.
        long realPoint = Math.round(Long.parseLong(pointInput.getText().toString()) * 10000 * backPercent);
        realPointText.setText(CommonUtils.formatNumber(realPoint));
    }

    public void hideKeyboard() {

        // Asks the input method to hide for each form field's window token in turn.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(accountNameInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phoneNumberInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(residentNumberInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(accountNumberInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(pointInput.getWindowToken(), 0);

    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing a toast and usually
     * focusing the offending field. The order is: amount "0", name, phone, account number,
     * resident number length, address, bank, empty amount, balance, minimum.
     */
    private void validateAndSubmit() {

        // Only the exact text "0" is rejected here. An empty amount is caught further down.
        if (pointInput.getText().toString().equals("0")) {
            Toast.makeText(this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            pointInput.requestFocus();
            return;
        }

        if (accountNameInput.getText().toString().equals("")) {
            Toast.makeText(this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            accountNameInput.requestFocus();
            return;
        }

        if (phoneNumberInput.getText().toString().equals("")) {
            Toast.makeText(this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            phoneNumberInput.requestFocus();
            return;
        }

        if (accountNumberInput.getText().toString().equals("")) {
            Toast.makeText(this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            accountNumberInput.requestFocus();
            return;
        }

        // Only the length is checked: exactly 13 characters, whatever they are.
        if (residentNumberInput.getText().toString().length() != 13) {
            Toast.makeText(this, getResources().getString(R.string.limit_reg_num), Toast.LENGTH_SHORT).show();
            residentNumberInput.requestFocus();
            return;
        }

        if (addressInput.getText().toString().equals("")) {
            Toast.makeText(this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            addressInput.requestFocus();
            return;
        }

        // The bank counts as unselected while the label still shows the placeholder string. A bank
        // prefilled from the server therefore passes.
        if (bankText.getText().toString().equals(getString(R.string.bank_select))) {
            Toast.makeText(this, getResources().getString(R.string.input_bank), Toast.LENGTH_SHORT).show();
            return;
        }
        if (pointInput.getText().toString().equals("")) {

            Toast.makeText(this, getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            pointInput.requestFocus();
            return;
        }
        // the input is entered in units of 10000 points
        long pointToRequest = Long.parseLong(pointInput.getText().toString()) * 10000;
        // Example: balance 45000 and input 5 gives 50000 requested, which exceeds the balance. The
        // amount is cleared and the preview reset to 0.
        if (Long.parseLong(MyApplication.getPoint())<pointToRequest) {

            Toast.makeText(this, getResources().getString(R.string.empty_my_point), Toast.LENGTH_SHORT).show();
            pointInput.setText("");
            realPointText.setText("0");
            pointInput.requestFocus();
            return;
        }

        // Example: backMinValue 3 sets a floor of 30000. Input 2 (20000 points) is rejected with a
        // toast that starts with the minimum.
        if (pointToRequest < backMinValue*10000){
            Toast.makeText(this, (backMinValue+getResources().getString(R.string.cashback_request_point_limit)), Toast.LENGTH_SHORT).show();
            pointInput.setText("");
            realPointText.setText("0");
            pointInput.requestFocus();
            return;
        }


        submitRequest(pointToRequest);
    }

    /**
     * Builds a SelectListDialog from the bank array, with each entry written as the bank name,
     * "#t", then the name again. The chosen value updates both selectedBank and the label. The
     * fragment is added to the rl_content_bg container under the given tag so onBackPressed can
     * find it.
     */
    private void showBankPicker(String tag) {

        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        SelectListDialog dialog = new SelectListDialog();
        dialog.itemKey = tag;

        String[] stringArray = getResources().getStringArray(R.array.array_banks);
        String[] items = new String[stringArray.length];
        for (int index=0; index<items.length; index++)
            items[index] = stringArray[index] + "#t" + stringArray[index];

        dialog.items = items;
        dialog.selectedItem = selectedBank;
        dialog.setListener(new SelectListDialog.SelectListener() {
            @Override
            public void onItemSelected(String itemKey, String itemKey2, String itemValue) {
                selectedBank = itemValue;
                bankText.setText(selectedBank);
            }
        });

        fragTrans.add(R.id.rl_content_bg, dialog, tag);
        fragTrans.commit();
    }

    private void removeFragment(String fragTag) {

        // Looks the fragment up by tag. onBackPressed calls this only after confirming the
        // fragment exists.
        Fragment f = getSupportFragmentManager().findFragmentByTag(fragTag);
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.remove(f);
        fragTrans.commit();
    }

    private void submitRequest(final long pointToRequest) {
        // A request already in flight makes repeat taps do nothing.
        if (requesting)
            return;

        // An outstanding refund loaded by loadUserInfo blocks a new request with a toast.
        if (pendingRefund != 0) {
            Toast.makeText(this, getResources().getString(R.string.pending_exist_app), Toast.LENGTH_SHORT).show();
            return;
        }

        requesting = true;

        // Field values are copied into finals before the call, so the callback saves exactly the
        // values that were submitted.
        final String bankName = bankText.getText().toString();
        final String accountNumber = accountNumberInput.getText().toString();
        final String accountName = accountNameInput.getText().toString();
        final String residentNumber = residentNumberInput.getText().toString();
        final String address = addressInput.getText().toString();
        final String phoneNumber = phoneNumberInput.getText().toString();

        showLoading();
        // The points go out as the full decimal total, for example "50000" for an input of 5.
        new ApiClient(this).requestRefund(MyApplication.getAppKey(this), ""+pointToRequest, bankName, accountNumber, accountName, residentNumber, address, phoneNumber, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String response) {

                // The result is handled on the UI thread because it closes the spinner and touches
                // views and dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        closeLoading();
                        requesting = false;

                        if (success) {
                            try {
                                // The resident and phone numbers are stored locally on any
                                // successful response, before the result field is checked.
                                // loadUserInfo restores them next time.
                                MyApplication.setJuminNum(residentNumber);
                                MyApplication.setRefPhoneNum(phoneNumber);
                                JSONObject object = new JSONObject(response);
                                if ("success".equals(object.getString("result"))) {

                                    // Registered-only broadcast so open screens can refresh. The
                                    // dialog's OK button is what finishes this activity.
                                    Intent broadcast = new Intent("google1204ACT_UPDATE_MORE");
                                    broadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                    sendBroadcast(broadcast);
                                    new AlertDialog.Builder(CashbackActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                            .setTitle(getResources().getString(R.string.cash_back))
                                            .setMessage(getResources().getString(R.string.exchange_req_complete))
                                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();
                                } else {
                                    // A response whose result is not "success" leaves the form
                                    // open for another try.
                                    Toast.makeText(CashbackActivity.this, "Checking server.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(CashbackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }


    /**
     * Fetches refund state on open. A connection failure or JSON error only shows a toast and
     * leaves the form empty.
     */
    public void loadUserInfo() {

        showLoading();
        new ApiClient(this).getRefundInfo(MyApplication.getAppKey(this), new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String response) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        closeLoading();

                        if (success) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if ("success".equals(object.getString("result"))) {

                                    // refunding is parsed as a whole number and then scaled, so
                                    // 50000 with a rate of 0.1 gives 5000. Any nonzero result
                                    // blocks submitRequest.
                                    pendingRefund =  Long.parseLong(object.getString("refunding"));
                                    pendingRefund = pendingRefund*backPercent;
                                    // The server sends the text "null" for fields it has no value
                                    // for. Such fields are left untouched.
                                    if(!"null".equals(object.getString("last_bank")))
                                    bankText.setText(object.getString("last_bank"));

                                    if(!"null".equals(object.getString("last_bank_account")))
                                    accountNumberInput.setText(object.getString("last_bank_account"));

                                    if(!"null".equals(object.getString("last_name")))
                                    accountNameInput.setText(object.getString("last_name"));

                                    // The last_jumin2 value fills the address field.
                                    if(!"null".equals(object.getString("last_jumin2")))
                                    addressInput.setText(object.getString("last_jumin2"));

                                    // Resident and phone numbers come from local storage, not the
                                    // response. They are filled only when the result is "success".
                                    String residentNumber = MyApplication.getJuminNum();
                                    residentNumberInput.setText(residentNumber);
                                    String phoneNumber = MyApplication.getRefPhoneNum();
                                    phoneNumberInput.setText(phoneNumber);
                                }
                            } catch (JSONException e) {
                                Toast.makeText(CashbackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(CashbackActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
