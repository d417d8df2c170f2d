package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.billing.Billing;
import org.dalmevex.dicompasscamera.util.UIUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Buys a one-month or one-year licence through the billing service and says whether it was paid.
 */
@ContentView(R.layout.activity_buy)
public class BuyActivity extends BaseActivity {

    @InjectView(R.id.lic_1m)
    RadioButton lic1m;

    @InjectView(R.id.lic_1y)
    RadioButton lic1y;

    @InjectView(R.id.buy_btn)
    Button buyBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String product = lic1y.isChecked() ? "license_1y" : "license_1m";
                if (Billing.purchase(product)) {
                    UIUtils.toast(BuyActivity.this, R.string.buy_paid);
                } else {
                    UIUtils.error(BuyActivity.this, R.string.buy_unpaid);
                }
            }
        });
    }
}
