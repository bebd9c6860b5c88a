/*
 * Lets a user who has hit the account limit either sign in to an existing account by email or pay
 * for an extra account through in-app billing, then stores the user and opens the main screen.
 * onCreate reads the email, birth year and gender extras and starts billing setup. Once setup
 * succeeds it queries owned items, and an owned add_account purchase is consumed at once. A
 * purchase started by onClickRegister flows through purchaseListener, consumeAsync,
 * consumeListener, a server consume request and finally submitRegistration. The fields
 * oldAccountEmail, birthYear and isMale are shared by these steps and can be overwritten from the
 * purchase payload, while progressDialog is shared by showProgress and hideProgress.
 */
package net.valrivio.sail.activity.register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.ToolbarActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.ConsumePurchaseRequest;
import net.valrivio.sail.request.FindAccountRequest;

import org.json.JSONObject;

public class TooManyAccountsActivity extends ToolbarActivity {

    /**
     * Billing helper created in onCreate; every billing callback returns early when it is null.
     */
    private IabHelper billingHelper;
    /**
     * Set only when billing setup succeeds; onClickRegister refuses to start a purchase until
     * then.
     */
    private boolean billingReady;
    private String oldAccountEmail;
    private int birthYear;
    private boolean isMale;
    /**
     * A non-empty value holds the setup failure message, which onClickRegister shows instead of
     * starting a purchase.
     */
    private String setupError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.too_many_accounts);

        // With no device id the old_account view is hidden from the layout.
        if (TextUtils.isEmpty(ApiRequest.deviceId())) {
            findViewById(R.id.old_account).setVisibility(View.GONE);
        }

        // Defaults apply when extras are missing: year 1990 and male. A missing email stays null,
        // which makes onClickRegister show its blocking dialog.
        oldAccountEmail = getIntent().getStringExtra("email");
        birthYear = getIntent().getIntExtra("year", 1990);
        isMale = getIntent().getBooleanExtra("is_man", true);


        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        billingHelper = new IabHelper(this);
        billingHelper.enableDebugLogging(Logger2.DEBUG);
        billingReady = false;
        setupError = null;

        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("IAP", "Setup finished.");

                if (null == billingHelper) {
                    return;
                }
                // A failed setup leaves billingReady false and records the message, so a later
                // register tap shows this text instead of starting a purchase.
                if (!result.isSuccess()) {
                    setupError = "결제 모듈에 문제가 있어 진행이 불가능합니다: " + result.getMessage() + "\n자세한 문의는 돛단배 카페 문의 게시판을 이용해주세요.";
                    return;
                }

                Log.d("IAP", "Setup successful. Querying inventory.");
                billingReady = true;

                // Skips the inventory query when another billing operation is already running.
                if (!billingHelper.isAsyncInProgress()) {
                    billingHelper.queryInventoryAsync(inventoryListener);
                }
            }
        });
    }

    public void onClickUseOldAccount(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("기존 계정을 입력해주세요.");

        final EditText emailInput = new EditText(this);
        emailInput.setSingleLine(true);
        emailInput.setHint("example@gmail.com");
        builder.setView(emailInput);

        builder.setPositiveButton("찾기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Whitespace-only input trims to empty and only shows a toast; the dialog's
                // positive button still closes it.
                String email = emailInput.getText().toString().trim();

                if (TextUtils.isEmpty(email)) {
                    Toaster.show("계정(이메일)을 입력해주세요");
                    return;
                }

                signInWithEmail(email);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Asks the server for the account by email. On result "ok" it saves that email with the
     * intent's birth year and gender plus the returned _id, and opens the main screen once the
     * confirmation dialog is tapped. Any other result string is shown as the dialog message.
     */
    private void signInWithEmail(final String email) {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "Loading..");
        new FindAccountRequest(email).execute(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject object = (JSONObject) response;
                // The loading dialog is dismissed before the result is inspected, so it closes on
                // both branches.
                dialog.dismiss();
                String result = object.optString("result");

                if ("ok".equals(result)) {

                    User user = UserPrefs.getInstance().getUser();
                    user.email = email;
                    user.year = birthYear;
                    user.is_man = isMale;
                    UserPrefs.getInstance().setUser(user);
                    UserPrefs.getInstance().setUserId(object.optLong("_id"));

                    Toaster.showDialog(null, email + "로 로그인 되었습니다.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goToMain();
                        }
                    });
                } else {
                    Toaster.showDialog(null, result, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toaster.show("error: " + error);
            }
        });
    }

    /**
     * Starts the paid add-account purchase. It is blocked by a dialog whose button calls openCafe
     * when the intent carried no email or setup failed; a missing email alone gets a generic
     * message. After that it also needs billingReady.
     */
    public void onClickRegister(View view) {
        if (TextUtils.isEmpty(oldAccountEmail) || !TextUtils.isEmpty(setupError)) {
            if (TextUtils.isEmpty(setupError)) {
                setupError = "프로그램 오류로 진행이 불가능합니다. 자세한 문의는 돛단배 카페 문의 게시판을 이용해주세요.";
            }
            Toaster.showDialog(null, setupError, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openCafe();
                }
            });
            return;
        }

        if (!billingReady) {
            Toaster.show("아직 결제 서버에 접속되지 않았습니다. 잠시 후 다시 시도해주세요.");
            return;
        }

        try {
            billingHelper.launchPurchaseFlow(this, "add_account", 10001, purchaseListener, "add_account," + oldAccountEmail + "," + birthYear + "," + isMale);
        } catch (IllegalStateException e) {
            Log.e("IAP", e.getLocalizedMessage(), e);
            Toaster.show("진행중입니다.");
        }
    }

    /**
     * Clears stored user preferences, finishes this screen and returns to RegisterActivity.
     */
    public void onClickCancel(View view) {
        UserPrefs.getInstance().clear();
        finish();
        startActivity(new Intent(this, RegisterActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The billing helper gets the first chance at the result. Only results it does not handle
        // are checked for -1 (Activity.RESULT_OK) with a RESULT_CODE extra of "100", which
        // triggers submitRegistration.
        if (!(billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data))) {
            if (-1 == resultCode && null != data) {
                String result = data.getStringExtra("RESULT_CODE");
                if ("100".equals(result)) {
                    submitRegistration();
                }
            }
        }
    }

    /**
     * Sends the registration request. On "ok" it saves oldAccountEmail, birthYear, isMale and the
     * returned _id, then opens the main screen. A non-ok result toasts and finishes; a network
     * error finishes once its dialog is tapped.
     */
    private void submitRegistration() {
        Toaster.show("잠시만 기다려주세요.");
        new ApiRequest().execute(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject object = (JSONObject) response;
                String result = object.optString("result");
                if (!"ok".equals(result)) {
                    Toaster.show("Error: " + result);
                    finish();
                    return;
                }
                User user = UserPrefs.getInstance().getUser();
                user.email = oldAccountEmail;
                user.year = birthYear;
                user.is_man = isMale;
                UserPrefs.getInstance().setUser(user);
                UserPrefs.getInstance().setUserId(object.optLong("_id"));
                goToMain();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toaster.showDialog(null, "Error: " + error, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Opens MainActivity with isFirst set and finishes this screen so back does not return here.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isFirst", true);
        startActivity(intent);
        finish();
    }

    /**
     * Tries to launch an installed app by package name; any exception from that launch falls back
     * to the store details page for the same package through a market URI.
     */
    private void openCafe() {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.example.cafe"));
        } catch (Exception ex) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.cafe"));
            startActivity(intent);
        }
    }

    /**
     * Loading dialog shared by the purchase and consume steps; null means none is tracked.
     */
    ProgressDialog progressDialog = null;

    /**
     * Creates a new dialog only when none is tracked or the tracked one is no longer showing, so
     * repeated calls do not stack dialogs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(TooManyAccountsActivity.this, null, getString(R.string.loading));
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(TooManyAccountsActivity.this, null, getString(R.string.loading));
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            // Errors from dismiss are swallowed, and finally clears the field so the next
            // showProgress creates a fresh dialog.
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            } finally {
                progressDialog = null;
            }
        }
    }

    /**
     * Receives the purchase result. A success with sku add_account shows progress and consumes the
     * purchase, handing off to consumeListener.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("IAP",
                    "Purchase finished: " + result + ", purchase: " + purchase);

            if (null == billingHelper) {
                return;
            }
            if (result.isFailure()) {
                int errorCode = result.getResponse();
                // Response codes -1005 and 1 end silently. Code 7 gets a message asking for a
                // restart because a recent purchase is not yet reflected, and any other failure
                // shows the result.
                if (errorCode == -1005
                        || errorCode == 1) {
                    // ignore
                } else if (errorCode == 7) {
                    Toaster.showDialog(null, "최근 결제 내역이 아직 반영되지 않았습니다. 앱 종료 후 재실행해주세요.", null);
                } else {
                    Toaster.showDialog(null, "결제에 실패했습니다: " + result, null);
                }
                return;
            }

            String id = purchase.getSku();
            if (id == null) {
                Toaster.show("Error purchasing. SKU is null.");
                return;
            }

            Log.d("IAP", "Purchase successful. >> " + id);

            if ("add_account".equals(id)) {
                showProgress();
                billingHelper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    /**
     * Runs after setup succeeds. An add_account purchase that is still owned is consumed here,
     * which sends it through the same consumeListener provisioning as a fresh purchase.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("IAP",
                    "onQueryInventoryFinished result: " + result
                            + ", inventory: " + inventory);

            if (null == billingHelper) {
                return;
            }
            // A failed inventory query is dropped without any message to the user.
            if (result.isFailure()) {
                return;
            }
            Purchase purchase = inventory.getPurchase("add_account");
            if (null != purchase) {
                Log.d("IAP", "had Purchase: " + purchase);
                billingHelper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    /**
     * After a successful consume it reloads the shared fields from the payload, then asks the
     * server to record the purchase. "ok" or "already done" leads to submitRegistration; anything
     * else hides progress and shows the server's message or result.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("IAP", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (null == billingHelper) {
                hideProgress();
                return;
            }
            if (result.isSuccess()) {
                Log.d("IAP", "Consumption successful. Provisioning.");
                showProgress();
                String developerPayload = purchase.getDeveloperPayload();

                if (null != developerPayload) {
                    // payload: sku,email,year,is_man
                    String[] split = developerPayload.split(",");
                    oldAccountEmail = split[1];
                    birthYear = Integer.parseInt(split[2]);
                    isMale = Boolean.parseBoolean(split[3]);
                    // Only the User object returned by getUser is changed here; submitRegistration
                    // later writes these same fields and calls setUser.
                    User user = UserPrefs.getInstance().getUser();
                    user.email = oldAccountEmail;
                    user.year = birthYear;
                    user.is_man = isMale;
                }
                new ConsumePurchaseRequest(purchase).execute(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject object = (JSONObject) response;
                        Log.d("IAP", "in app api result: " + object);
                        String result = object.optString("result");
                        // "already done" is accepted too, so a purchase the server already
                        // recorded still completes registration.
                        if ("ok".equals(result) || "already done".equals(result)) {
                            submitRegistration();
                        } else {
                            hideProgress();
                            // Uses the message field when present and otherwise falls back to the
                            // result string.
                            String msg = object.optString("message", null);
                            if (null == msg) {
                                msg = result;
                            }
                            if (null != msg) {
                                Toaster.showDialog(null, msg, null);
                            }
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
                // A failed consume hides progress and shows the result; no server request is sent.
                hideProgress();
                Toaster.showDialog(null, "Error while consuming: " + result, null);
            }
            Log.d("IAP", "End consumption flow.");
        }
    };

    @Override
    protected String getScreenPath() {
        return "/register/too_many_accounts";
    }
}
