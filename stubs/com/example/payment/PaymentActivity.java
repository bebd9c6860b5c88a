// Stand-in for the card / gift-certificate payment SDK's payment screen that PearlStoreActivity
// starts (extras PARAM_COUNTRY, PARAM_VALUE, USE_PAY_PHONE, APP_PARAM; answers RESULT_CODE, "100"
// when paid). The code names no class of that SDK, so this class name is the stand-in's own. No
// payment can be made here: it answers at once that nothing was paid.
package com.example.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent()
                .putExtra("RESULT_CODE", "0")
                .putExtra("APP_PARAM", getIntent().getStringExtra("APP_PARAM")));
        finish();
    }
}
