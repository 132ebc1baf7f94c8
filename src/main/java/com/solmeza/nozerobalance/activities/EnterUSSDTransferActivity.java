/*
 * Takes a USSD code from the user and submits it, together with the TICKET value from
 * DataProvider, through the API client. The activity is itself the response callback. A SET_USSD
 * response shows a dialog that cannot be cancelled, and its OK button closes the screen. An empty
 * field shows a toast and sends nothing.
 */
package com.solmeza.nozerobalance.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.controllers.APIClientBuilder;
import com.solmeza.nozerobalance.model.ApiFunctions;
import com.solmeza.nozerobalance.model.Responses.StandardResponse;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

public class EnterUSSDTransferActivity extends CustomActivity {

    private EditText mUSSDEditText;
    private Button mConfirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        populateViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_enter_ussd_transfer;
    }

    private void populateViews() {
        mUSSDEditText = (EditText) findViewById(R.id.etUSSDCode);
        mConfirmButton = (Button) findViewById(R.id.btnConfirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected. A code of spaces, for example "  ", passes and
                // is sent as typed.
                if (mUSSDEditText.getText().toString().isEmpty())
                    Toast.makeText(EnterUSSDTransferActivity.this, getString(R.string.field_error), Toast.LENGTH_SHORT).show();
                else {
                    sendUSSDTransferCodeRequest(mUSSDEditText.getText().toString());
                    // The keyboard is hidden after the request is started.
                    Utils.hideKeyboard(getApplicationContext(), mUSSDEditText);
                }
            }
        });
    }

    /**
     * The ticket is read when the request is sent. Passing this as the listener routes the result
     * to onResponse below.
     */
    private void sendUSSDTransferCodeRequest(String ussdCode) {
        //send into API ...
        String ticket = ((String) mDataProvider.getParam(DataProvider.Params.TICKET));
        APIClientBuilder.build(this)
                .setUSSD(ticket, ussdCode, this);
    }

    @Override
    public void onResponse(ApiFunctions function, StandardResponse response) {
        // Only SET_USSD is handled, and the response is logged without its content being checked
        // before the dialog appears. Other functions are ignored here.
        switch (function) {
            case SET_USSD:
                Utils.showLogs("SET_USSD : " + response);
                showThanksDialog();
                break;
        }
    }

    private void showThanksDialog() {
        final AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the OK button, which also finishes the activity, is the only way out
        // of the dialog.
        mDialogBuilder.setCancelable(false);
        String message = "\n" + getString(R.string.enter_ussd_transfer_dialog_message) + "\n";
        mDialogBuilder.setMessage(message);
        mDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                EnterUSSDTransferActivity.this.finish();
            }
        });
        mDialog = mDialogBuilder.create();
        mDialog.show();
        // The button exists only after show().
        Button pbutton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (pbutton != null)
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.button_text));
    }
}
