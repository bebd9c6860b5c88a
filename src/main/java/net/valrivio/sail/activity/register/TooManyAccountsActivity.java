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

import com.a.a.a.a.d;
import com.a.a.a.a.e;
import com.a.a.a.a.f;
import com.a.a.a.a.g;
import com.a.b.o;
import com.a.b.t;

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

    private d billingHelper;
    private boolean billingReady;
    private String oldAccountEmail;
    private int birthYear;
    private boolean isMale;
    private String setupError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.too_many_accounts);

        if (TextUtils.isEmpty(ApiRequest.deviceId())) {
            findViewById(R.id.old_account).setVisibility(View.GONE);
        }

        oldAccountEmail = getIntent().getStringExtra("email");
        birthYear = getIntent().getIntExtra("year", 1990);
        isMale = getIntent().getBooleanExtra("is_man", true);


        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        billingHelper = new d(this);
        billingHelper.a(Logger2.DEBUG);
        billingReady = false;
        setupError = null;

        billingHelper.a(new d.d_2() {
            public void a(e result) {
                Log.d("IAP", "Setup finished.");

                if (null == billingHelper) {
                    return;
                }
                if (!result.c()) {
                    setupError = "결제 모듈에 문제가 있어 진행이 불가능합니다: " + result.b() + "\n자세한 문의는 돛단배 카페 문의 게시판을 이용해주세요.";
                    return;
                }

                Log.d("IAP", "Setup successful. Querying inventory.");
                billingReady = true;

                if (!billingHelper.c()) {
                    billingHelper.a(inventoryListener);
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

    private void signInWithEmail(final String email) {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "Loading..");
        new FindAccountRequest(email).execute(new o.b() {
            @Override
            public void onResponse(Object response) {
                JSONObject object = (JSONObject) response;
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
        }, new o.a_2() {
            @Override
            public void onErrorResponse(t error) {
                dialog.dismiss();
                Toaster.show("error: " + error);
            }
        });
    }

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
            billingHelper.a(this, "add_account", 10001, purchaseListener, "add_account," + oldAccountEmail + "," + birthYear + "," + isMale);
        } catch (IllegalStateException e) {
            Log.e("IAP", e.getLocalizedMessage(), e);
            Toaster.show("진행중입니다.");
        }
    }

    public void onClickCancel(View view) {
        UserPrefs.getInstance().clear();
        finish();
        startActivity(new Intent(this, RegisterActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (!(billingHelper != null && billingHelper.a(requestCode, resultCode, data))) {
            if (-1 == resultCode && null != data) {
                String result = data.getStringExtra("RESULT_CODE");
                if ("100".equals(result)) {
                    setupToolbar();
                }
            }
        }
    }

    private void setupToolbar() {
        Toaster.show("잠시만 기다려주세요.");
        new ApiRequest().execute(new o.b() {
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
        }, new o.a_2() {
            @Override
            public void onErrorResponse(t error) {
                Toaster.showDialog(null, "Error: " + error, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isFirst", true);
        startActivity(intent);
        finish();
    }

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

    ProgressDialog progressDialog = null;

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(TooManyAccountsActivity.this, null, getString(R.string.loading));
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(TooManyAccountsActivity.this, null, getString(R.string.loading));
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            } finally {
                progressDialog = null;
            }
        }
    }

    d.c purchaseListener = new d.c() {
        public void a(e result, g purchase) {
            Log.d("IAP",
                    "Purchase finished: " + result + ", purchase: " + purchase);

            if (null == billingHelper) {
                return;
            }
            if (result.d()) {
                int errorCode = result.a();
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

            String id = purchase.b();
            if (id == null) {
                Toaster.show("Error purchasing. SKU is null.");
                return;
            }

            Log.d("IAP", "Purchase successful. >> " + id);

            if ("add_account".equals(id)) {
                showProgress();
                billingHelper.a(purchase, consumeListener);
            }
        }
    };

    d.e inventoryListener = new d.e() {
        public void a(e result, f inventory) {
            Log.d("IAP",
                    "onQueryInventoryFinished result: " + result
                            + ", inventory: " + inventory);

            if (null == billingHelper) {
                return;
            }
            if (result.d()) {
                return;
            }
            g purchase = inventory.a("add_account");
            if (null != purchase) {
                Log.d("IAP", "had Purchase: " + purchase);
                billingHelper.a(purchase, consumeListener);
            }
        }
    };

    d.a_2 consumeListener = new d.a_2() {
        public void a(g purchase, e result) {
            Log.d("IAP", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (null == billingHelper) {
                hideProgress();
                return;
            }
            if (result.c()) {
                Log.d("IAP", "Consumption successful. Provisioning.");
                showProgress();
                String developerPayload = purchase.c();

                if (null != developerPayload) {
                    // payload: sku,email,year,is_man
                    String[] split = developerPayload.split(",");
                    oldAccountEmail = split[1];
                    birthYear = Integer.parseInt(split[2]);
                    isMale = Boolean.parseBoolean(split[3]);
                    User user = UserPrefs.getInstance().getUser();
                    user.email = oldAccountEmail;
                    user.year = birthYear;
                    user.is_man = isMale;
                }
                new ConsumePurchaseRequest(purchase).execute(new o.b() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject object = (JSONObject) response;
                        Log.d("IAP", "in app api result: " + object);
                        String result = object.optString("result");
                        if ("ok".equals(result) || "already done".equals(result)) {
                            setupToolbar();
                        } else {
                            hideProgress();
                            String msg = object.optString("message", null);
                            if (null == msg) {
                                msg = result;
                            }
                            if (null != msg) {
                                Toaster.showDialog(null, msg, null);
                            }
                        }
                    }
                }, new o.a_2() {
                    @Override
                    public void onErrorResponse(t error) {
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

    @Override
    protected String getPagePath() {
        return "/register/too_many_accounts";
    }
}
