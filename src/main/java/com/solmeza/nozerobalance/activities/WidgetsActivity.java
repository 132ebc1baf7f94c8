/*
 * Fills a screen of widget-style previews with the user's phone number and latest main balance.
 * onCreate sets up the toolbar and up arrow, then initViews reads the number, the low-balance
 * threshold and the balance checks from DataProvider and writes them into four balance views and
 * three phone views. The balances and the label are colored by comparing the balance with the
 * threshold. The up arrow leads to onBackPressed, and getLayoutId names the layout resource for
 * the base class.
 */
package com.solmeza.nozerobalance.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.solmeza.nozerobalance.utils.Utils;

import java.util.List;

public class WidgetsActivity extends CustomActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // toolbar is inherited from CustomActivity and may be null, so the title color is set only
        // when it exists.
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_widget);
        }
        initViews();
    }

    private void initViews() {
        DataProvider dataProvider = DataProvider.getInstance(this);

        // The stored number is passed through convertPhoneNumber before display, so all three
        // phone views show the converted form.
        String userNumber = (String) dataProvider.getParam(DataProvider.Params.USER_NUMBER);
        userNumber = Utils.getInstance(this).convertPhoneNumber(userNumber);

        // getParam returns an Object, so this cast unboxes through Integer and throws if the
        // stored value is null or not an Integer.
        int lowBalance = (int) dataProvider.getParam(DataProvider.Params.LOW_BALANCE);

        double mainBalance;
        List<BalanceCheck> balanceChecks = dataProvider.getAllBalanceChecks();
        // A null list and an empty list both fall to the placeholder branch.
        if (balanceChecks != null && !balanceChecks.isEmpty()) {
            // Only the first entry of the list is read, so the order in which getAllBalanceChecks
            // returns checks decides which balance is shown.
            mainBalance = balanceChecks.get(0).getMainBalance().getValue();
        } else {
            // placeholder balance when no check exists yet
            mainBalance = 9999.9;
        }

        TextView tvBalance1 = findViewById(R.id.tvBalance1);
        TextView tvBalance2 = findViewById(R.id.tvBalance2);
        TextView tvBalance3 = findViewById(R.id.tvBalance3);
        TextView tvBalance4 = findViewById(R.id.tvBalance4);

        TextView tvBalanceLabel = findViewById(R.id.tvBalanceLabel1);

        TextView tvPhoneNumber1 = findViewById(R.id.tvPhoneNumber1);
        TextView tvPhoneNumber2 = findViewById(R.id.tvPhoneNumber2);
        TextView tvPhoneNumber3 = findViewById(R.id.tvPhoneNumber3);

        // String.valueOf on a double always shows a decimal part, for example 150 becomes "150.0".
        tvBalance1.setText(String.valueOf(mainBalance));
        tvBalance2.setText(String.valueOf(mainBalance));
        tvBalance3.setText(String.valueOf(mainBalance));
        tvBalance4.setText(String.valueOf(mainBalance));

        tvPhoneNumber1.setText(userNumber);
        tvPhoneNumber2.setText(userNumber);
        tvPhoneNumber3.setText(userNumber);

        // The test is strict: with a threshold of 50, a balance of 49.5 takes the low color and
        // 50.0 takes the normal color. The placeholder 9999.9 takes the low color only when the
        // threshold is above it.
        if (mainBalance < lowBalance) {
            tvBalance1.setTextColor(ContextCompat.getColor(this, R.color.low_balance_notification));
            tvBalance2.setTextColor(ContextCompat.getColor(this, R.color.low_balance_notification));
            tvBalance3.setTextColor(ContextCompat.getColor(this, R.color.low_balance_notification));
            tvBalance4.setTextColor(ContextCompat.getColor(this, R.color.low_balance_notification));

            tvBalanceLabel.setTextColor(ContextCompat.getColor(this, R.color.low_balance_notification));
        } else {
            tvBalance1.setTextColor(ContextCompat.getColor(this, R.color.balance_notification));
            tvBalance2.setTextColor(ContextCompat.getColor(this, R.color.balance_notification));
            tvBalance3.setTextColor(ContextCompat.getColor(this, R.color.balance_notification));
            tvBalance4.setTextColor(ContextCompat.getColor(this, R.color.balance_notification));

            tvBalanceLabel.setTextColor(ContextCompat.getColor(this, R.color.balance_notification));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and is handled as a back
        // press. Every other item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_widgets;
    }
}
