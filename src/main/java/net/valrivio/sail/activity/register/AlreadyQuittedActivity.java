/*
 * Lets a user re-register by buying the "cancel_quit" in-app product. onCreate copies the email,
 * year and gender extras into the shared UserPrefs user and starts IabHelper setup. A successful
 * setup queries the inventory, so a purchase that is still owned is consumed right away. A
 * register click launches the purchase flow; purchaseListener then consumes the purchase,
 * consumeListener reports it with ConsumePurchaseRequest, and submitRegistration finishes with
 * ApiRequest, saving the user and id before opening MainActivity. Each billing callback returns
 * early once onDestroy has disposed the helper and set iabHelper to null.
 */
package net.valrivio.sail.activity.register;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.ToolbarActivity;
import net.valrivio.sail.config.AdPreferences;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.ConsumePurchaseRequest;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.Toaster;

import org.json.JSONObject;

public class AlreadyQuittedActivity extends ToolbarActivity {
    /**
     * Billing helper used by all the listeners; onDestroy sets it to null, and each callback
     * checks for that before touching it.
     */
    private IabHelper iabHelper;
    /**
     * Becomes true only after setup reports success; until then onClickRegister only asks the user
     * to wait.
     */
    private boolean setupDone;
    /**
     * Holds the message that onClickRegister shows when setup failed or the email is missing; any
     * non-empty value blocks the purchase.
     */
    private String setupError;
    /**
     * Set just before leaving for MainActivity so that onDestroy keeps the stored user instead of
     * clearing it.
     */
    private boolean navigatingToMain = false;

    /**
     * Registration data, seeded from the intent extras and possibly replaced by the values carried
     * in a consumed purchase's payload.
     */
    private String userEmail;
    private int userYear;
    private boolean userIsMan;

    /**
     * Runs when the flow launched by onClickRegister ends; on success only the "cancel_quit" SKU
     * moves on to consumption, and any other SKU is ignored.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("IAP", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                // Failures with response -1005 or 1 end silently, 7 gets its own dialog, and any
                // other code shows the result text.
                switch (result.getResponse()) {
                    case -1005:
                    case 1:
                        break;
                    case 7: {
                        Toaster.showDialog(null, "최근 결제 내역이 아직 반영되지 않았습니다. 앱 종료 후 재실행해주세요.", null);
                        break;
                    }
                    default:
                        Toaster.showDialog(null, "결제에 실패했습니다: " + result, null);
                }
                return;
            }

            String sku = purchase.getSku();
            if (sku == null) {
                Toaster.show("Error purchasing. SKU is null.");
                return;
            }

            Log.d("IAP", "Purchase successful. >> " + sku);

            if ("cancel_quit".equals(sku)) {
                // The progress dialog stays up through consumption and both server requests; each
                // failure path and the final response call hideProgress.
                showProgress();
                iabHelper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    /**
     * Only one progress dialog is tracked; showProgress replaces it only when it is absent or no
     * longer showing, so repeated calls do not stack dialogs.
     */
    ProgressDialog progressDialog = null;

    /**
     * Called both after a fresh purchase and for a leftover purchase found by inventoryListener,
     * so provisioning runs the same way in both cases.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("IAP", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                hideProgress();
                return;
            }

            if (result.isSuccess()) {
                Log.d("IAP", "Consumption successful. Provisioning.");

                showProgress();

                // payload format: "cancel_quit,<email>,<year>,<is_man>"
                String payload = purchase.getDeveloperPayload();
                if (payload != null) {
                    String[] data = payload.split(",");
                    if (data.length == 4 && "cancel_quit".equals(data[0]) && !TextUtils.isEmpty(data[1])) {
                        try {
                            int payloadYear = Integer.parseInt(data[2].trim());
                            userEmail = data[1];
                            userYear = payloadYear;
                            userIsMan = Boolean.parseBoolean(data[3]);
                            User user = UserPrefs.getInstance().getUser();
                            user.email = userEmail;
                            user.year = userYear;
                            user.is_man = userIsMan;
                        } catch (NumberFormatException e) {
                            Log.d("IAP", "Unexpected payload year: " + data[2]);
                        }
                    }
                }

                // The consumed purchase is reported to the server first; registration is submitted
                // only on "ok" or "already done", so a repeated report of the same purchase still
                // goes on.
                ConsumePurchaseRequest consumePurchaseRequest = new ConsumePurchaseRequest(purchase);
                consumePurchaseRequest.execute(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        String result = response.optString("result");
                        if ("ok".equals(result) || "already done".equals(result)) {
                            submitRegistration();
                        } else {
                            hideProgress();
                            // Prefers the server's message and falls back to the result; optString
                            // gives an empty string rather than null for a missing result.
                            String msg = response.optString("message", null);
                            if (msg == null) msg = result;
                            if (msg != null) Toaster.showDialog(null, msg, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();

                        Toaster.showDialog(null, "돛단배 서버와 통신중 에러가 발생했습니다: " + error.getMessage(), null);
                    }
                });
            } else {
                hideProgress();

                Toaster.showDialog(null, "Error while consuming: " + result, null);
            }
            Log.d("IAP", "End consumption flow.");
        }
    };

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed inventory query is dropped silently; the register button still works.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            // consume a re-registration purchase that is still owned
            Purchase pendingPurchase = inventory.getPurchase("cancel_quit");
            if (pendingPurchase != null) {
                iabHelper.consumeAsync(pendingPurchase, consumeListener);
            }
        }
    };

    @Override
    protected String getScreenPath() {
        return "/already_quitted";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.too_many_accounts);

        // Missing extras default to year 1990 and male; a missing email stays null and later makes
        // onClickRegister refuse to go on.
        userEmail = getIntent().getStringExtra("email");
        userYear = getIntent().getIntExtra("year", 1990);
        userIsMan = getIntent().getBooleanExtra("is_man", true);
        User user = UserPrefs.getInstance().getUser();
        user.email = userEmail;
        user.year = userYear;
        user.is_man = userIsMan;

        ((TextView) findViewById(R.id.title)).setText("재가입하기");
        ((TextView) findViewById(R.id.description)).setText("계정을 탈퇴하면 재가입이 불가능한 것이 원칙이었으나, 결제를 통해 재가입할 수 있도록 시스템이 변경되었습니다. 다만, 해적 상태는 풀리지 않습니다.");
        ((Button) findViewById(R.id.button)).setText("재가입하기 (1,100원)");
        findViewById(R.id.old_account).setVisibility(View.GONE);

        iabHelper = new IabHelper(this);
        iabHelper.enableDebugLogging(Logger2.DEBUG);

        setupDone = false;
        setupError = null;
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("IAP", "Setup finished.");

                if (iabHelper == null) return;

                if (!result.isSuccess()) {
                    setupError = "결제 모듈에 문제가 있어 진행이 불가능합니다: " + result.getMessage() +
                            "\n자세한 문의는 돛단배 카페 문의 게시판을 이용해주세요.";
                    return;
                }

                Log.d("IAP", "Setup successful. Querying inventory.");

                setupDone = true;

                // Inventory is queried only when the helper has no other async operation running,
                // so a second one is not started alongside it.
                if (!iabHelper.isAsyncInProgress()) {
                    iabHelper.queryInventoryAsync(inventoryListener);
                }
            }
        });
    }

    public void onClickRegister(View view) {
        // A missing email and a setup error both end here; a generic message is stored so later
        // clicks show the same dialog, whose button opens the cafe app.
        if (TextUtils.isEmpty(userEmail) || !TextUtils.isEmpty(setupError)) {
            if (TextUtils.isEmpty(setupError)) {
                setupError = "프로그램 오류로 진행이 불가능합니다. 자세한 문의는 돛단배 카페 문의 게시판을 이용해주세요.";
            }
            Toaster.showDialog(null, setupError, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openCafeApp();
                }
            });
            return;
        }

        if (!setupDone) {
            Toaster.show("아직 결제 서버에 접속되지 않았습니다. 잠시 후 다시 시도해주세요.");
            return;
        }

        // launch the re-registration purchase flow; completion is reported to purchaseListener
        try {
            // The payload carries the registration data so consumeListener can restore it, even
            // for a leftover purchase consumed on a later launch. Request code 10001 comes back
            // through onActivityResult to the helper. An IllegalStateException is reported as a
            // flow already in progress.
            iabHelper.launchPurchaseFlow(this, "cancel_quit", 10001, purchaseListener,
                    "cancel_quit" + "," + userEmail + "," + userYear + "," + userIsMan);
        } catch (IllegalStateException e) {
            Toaster.show("진행중입니다.");
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
        }
    }

    /**
     * Dismiss failures are ignored and the field is cleared either way, so the next showProgress
     * builds a new dialog.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // couldn't dismiss.
            } finally {
                progressDialog = null;
            }
        }
    }

    /**
     * Last step after the purchase is confirmed. On "ok" it writes the email, year and gender back
     * to UserPrefs, stores _id (optLong gives 0 when it is absent) and offers to open
     * MainActivity. Any other result or a network error shows a dialog that closes the screen.
     */
    private void submitRegistration() {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.execute(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                hideProgress();

                if ("ok".equals(response.optString("result"))) {
                    User user = UserPrefs.getInstance().getUser();
                    user.email = userEmail;
                    user.year = userYear;
                    user.is_man = userIsMan;
                    UserPrefs.getInstance().setUser(user);

                    long userId = response.optLong("_id");
                    UserPrefs.getInstance().setUserId(userId);

                    Toaster.showDialog("재가입 완료", "성공적으로 재가입하였습니다. 다시 항해를 시작합니다.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMainActivity();
                        }
                    });
                } else {
                    Toaster.showDialog("Error", "Error code: " + response.optString("result", null), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();

                Toaster.showDialog("Error", "Error code: " + error.networkResponse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Giving up on re-registration wipes both the stored user and the ad preferences before
     * closing.
     */
    public void onClickCancel(View view) {
        UserPrefs.getInstance().clear();
        AdPreferences.getInstance().clear();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("IAP", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null) return;

        // Pass on the activity result to the IABHelper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("IAP", "onActivityResult handled by IABUtil.");
        }
    }

    private void openMainActivity() {
        navigatingToMain = true;
        Intent intent = new Intent(AlreadyQuittedActivity.this, MainActivity.class);
        intent.putExtra("isFirst", true);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        // Unless the activity is leaving for MainActivity, the user data that onCreate put into
        // UserPrefs is discarded.
        if (!navigatingToMain) {
            UserPrefs.getInstance().clear();
        }
        super.onDestroy();

        // Disposing the helper and nulling it after super.onDestroy makes any late billing
        // callback return early.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * If the package's launch intent cannot be started (the lookup returns null when the package
     * is not installed), the catch opens its store page instead.
     */
    private void openCafeApp() {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.example.cafe"));
        } catch (Exception e) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=com.example.cafe"));
            startActivity(i);
        }
    }
}
