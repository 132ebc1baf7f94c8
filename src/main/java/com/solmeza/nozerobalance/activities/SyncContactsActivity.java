/*
 * Shows the contact-sync intro screen with a privacy link and moves on to ContactsTabActivity. The
 * Next button can store a flag marking this intro as shown, and either button closes the screen.
 */
package com.solmeza.nozerobalance.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.LocaleHelper;

public class SyncContactsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_contacts);

        TextView tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);
        // The policy_href resource is an HTML template filled with the read_more text;
        // LinkMovementMethod makes the resulting link tappable.
        tvPrivacy.setText(Html.fromHtml(String.format(getString(R.string.policy_href), getString(R.string.read_more))));
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper wraps the base context so this screen uses the app's chosen locale.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Public with a single View argument, the shape an android:onClick layout attribute requires;
     * the clicked view's id picks the action.
     */
    public void buttonAction(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnNext:
                CheckBox isShow = (CheckBox) findViewById(R.id.chbIsShow);
                // A checked box stores IS_SYNC_SHOWN as false; an unchecked one leaves the stored
                // value unchanged.
                if (isShow.isChecked()) {
                    DataProvider.getInstance(this).setParam(DataProvider.Params.IS_SYNC_SHOWN, false);
                }
                Intent i = new Intent(this, ContactsTabActivity.class);
                startActivity(i);
                // finish() drops this screen, so Back from the contacts tabs does not return here.
                finish();
                break;
        }
    }
}
