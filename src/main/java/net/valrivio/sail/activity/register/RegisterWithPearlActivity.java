/*
 * Registers a new user by selling one in-app "pearl_11" item, or signs in an existing account
 * found by email. onCreate reads the email, birth year and gender extras and starts billing setup.
 * A successful setup queries the inventory and consumes any leftover pearl. A register click
 * launches the purchase with a comma-joined payload, and a successful purchase is consumed. Each
 * consumption, including a leftover one, reports the purchase to the server and then calls
 * verifyAccount, which saves the user and opens MainActivity. onDestroy disposes the helper and
 * nulls it, and every billing callback checks for that null first.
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

import com.android.vending.billing.util.Inventory;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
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

public class RegisterWithPearlActivity extends ToolbarActivity {
  private String email;
  private int year;
  private boolean isMan;

  /**
   * Shared by showProgress and hideProgress so the consume and verify steps reuse one loading
   * dialog rather than stacking several.
   */
  ProgressDialog progressDialog = null;

  /**
   * The three extras are read back in onCreate under the same keys, so both places must keep them
   * in sync.
   */
  public static Intent newIntent(String email, int year, boolean isMan) {
    return new Intent(GlobalApplication.appContext, RegisterWithPearlActivity.class)
        .putExtra("email", email).putExtra("year", year)
        .putExtra("is_man", isMan);
  }

  /**
   * Set only after a successful setup; onClickRegister refuses to start a purchase until it is
   * true.
   */
  private boolean setupDone;

  /**
   * Holds a user-facing message when setup fails; onClickRegister checks it before setupDone, so a
   * failed setup shows this message instead of the "not connected yet" toast.
   */
  private String setupError;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_with_pearl);

    // With no device id there is nothing to recover, so the old-account button is hidden.
    if (TextUtils.isEmpty(ApiRequest.deviceId())) {
      findViewById(R.id.old_account).setVisibility(View.GONE);
    }
    email = getIntent().getStringExtra("email");
    // Missing extras fall back to year 1990 and isMan true.
    year = getIntent().getIntExtra("year", 1990);
    isMan = getIntent().getBooleanExtra("is_man", true);

    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    // IAB.
    iapHelper = new com.android.vending.billing.util.IabHelper(this);
    iapHelper.enableDebugLogging(Logger2.DEBUG);

    setupDone = false;
    setupError = null;
    iapHelper
        .startSetup(new com.android.vending.billing.util.IabHelper.OnIabSetupFinishedListener() {
          @Override
          public void onIabSetupFinished(com.android.vending.billing.util.IabResult result) {
            Log.d("IAP", "Setup finished.");
            // Setup can finish after onDestroy has disposed and nulled the helper, so the callback
            // stops here.
            if (iapHelper == null)
              return;

            if (!result.isSuccess()) {
              setupError = "결제 모듈에 문제가 발생했습니다. 돛단배 카페앱에 문의해주세요: "
                  + result.getMessage();
              return;
            }

            Log.d("IAP", "Setup successful. Querying inventory.");
            setupDone = true;
            // Querying the inventory lets inventoryListener find a pearl that was bought but never
            // consumed.
            iapHelper.queryInventoryAsync(inventoryListener);
          }
        });
  }

  public void onClickUseOldAccount(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("기존 계정을 입력해주세요.");
    final EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setHint("example@gmail.com");
    builder.setView(input);
    builder.setPositiveButton("찾기", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        String email = input.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
          Toaster.show("계정(이메일)을 입력해주세요");
          return;
        }
        loginWithEmail(email);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.create().show();
  }

  /**
   * Looks the account up on the server by email; on "ok" it stores email, year, gender and the
   * returned _id, then goes to the main screen after the dialog is confirmed. Any other result
   * string is shown as is.
   */
  private void loginWithEmail(final String email) {
    final ProgressDialog dialog = ProgressDialog.show(this, null, "Loading..");
    new FindAccountRequest(email).execute(new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        dialog.dismiss();
        String result = response.optString("result");
        if ("ok".equals(result)) {
          User user = UserPrefs.getInstance().getUser();
          user.email = email;
          user.year = year;
          user.is_man = isMan;
          UserPrefs.getInstance().setUser(user);
          UserPrefs.getInstance().setUserId(response.optLong("_id"));
          Toaster.showDialog(null, email + "로 로그인 되었습니다.", new DialogInterface.OnClickListener() {
            @Override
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

  public void onClickRegister(View v) {
    if (!TextUtils.isEmpty(setupError)) {
      Toaster.showDialog(null, setupError, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          openCafeApp();
        }
      });
      return;
    }
    if (!setupDone) {
      Toaster.show("아직 결제 서버에 접속되지 않았습니다. 잠시 후 다시 시도해주세요.");
      return;
    }
    try {
      iapHelper.launchPurchaseFlow(this, "pearl_11", RC_REQUEST, purchaseListener,
          "register_perl," + email + "," + year + "," + isMan);
    } catch (IllegalStateException ex) {
      Toaster.show("진행중입니다.");
    }
  }

  private void openCafeApp() {
    try {
      // getLaunchIntentForPackage returns null when the app is not installed, and startActivity
      // then throws, which sends control to the market dialog below.
      startActivity(getPackageManager().getLaunchIntentForPackage("com.example.cafe"));
      Analytics.getInstance(this).track("Setting", "Cafe", "", 1);
    } catch (Exception e) {
      Toaster.showDialog(RegisterWithPearlActivity.this, null, "카페앱이 설치되어있지 않습니다. 마켓에서 다운로드 받으세요~", "마켓 가기",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent();
              intent.setAction(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("market://details?id=com.example.cafe"));
              startActivity(intent);
              Analytics.getInstance(RegisterWithPearlActivity.this)
                  .track("RegisterWithPearl", "CafeMarket", "", 1);
            }
          }, "닫기", null);
    }
  }

  /**
   * Clears all stored user prefs before going back to the first registration screen, so nothing
   * from this attempt is kept.
   */
  public void onClickCancel(View v) {
    UserPrefs.getInstance().clear();
    finish();
    startActivity(new Intent(this, RegisterActivity.class));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results the billing helper handles go to purchaseListener. Only other results with RESULT_OK
    // and a "100" RESULT_CODE extra go straight to verifyAccount.
    if (iapHelper == null || !iapHelper.handleActivityResult(requestCode, resultCode, data)) {
      if (RESULT_OK == resultCode) {
        if (data != null) {
          String resultCode2 = data.getStringExtra("RESULT_CODE");
          if ("100".equals(resultCode2)) {
            verifyAccount();
          }
        }
      }
    }
  }

  /**
   * Creates a new dialog when there is none or the old one is no longer showing, and otherwise
   * keeps the visible one.
   */
  private void showProgress() {
    if (progressDialog == null) {
      progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
    } else if (progressDialog != null && !progressDialog.isShowing()) {
      progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
    }
  }

  /**
   * The reference is nulled in finally, even if dismiss throws, so the next showProgress always
   * builds a fresh dialog.
   */
  private void hideProgress() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception e) {
      } finally {
        progressDialog = null;
      }
    }
  }

  ////////////////////////////////////////////////////////
  // IAB.
  private static final int RC_REQUEST = 10001;
  com.android.vending.billing.util.IabHelper iapHelper;
  /**
   * Runs after setup; a leftover pearl is consumed through consumeListener, so it also goes
   * through server reporting and account verification.
   */
  com.android.vending.billing.util.IabHelper.QueryInventoryFinishedListener inventoryListener = new com.android.vending.billing.util.IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(com.android.vending.billing.util.IabResult result, Inventory inventory) {
      if (iapHelper == null)
        return;

      if (result.isFailure())
        return;

      // Consume a pearl purchase left unconsumed from an earlier session.
      com.android.vending.billing.util.Purchase orphan_pearl_1 = inventory.getPurchase("pearl_11");
      if (orphan_pearl_1 != null) {
        iapHelper.consumeAsync(orphan_pearl_1, consumeListener);
      }
    }
  };
  /**
   * On success it consumes the pearl at once, and consumeListener does the provisioning; a failure
   * shows one of two dialogs and stops.
   */
  com.android.vending.billing.util.IabHelper.OnIabPurchaseFinishedListener purchaseListener = new com.android.vending.billing.util.IabHelper.OnIabPurchaseFinishedListener() {

    @Override
    public void onIabPurchaseFinished(com.android.vending.billing.util.IabResult result, com.android.vending.billing.util.Purchase purchase) {
      Log.d("IAP", "Purchase finished: " + result + ", purchase: " + purchase);
      if (iapHelper == null)
        return;

      if (result.isFailure()) {
        // 7: the item is already owned.
        if (result.getResponse() == 7) {
          Toaster.showDialog(null, "최근 결제 내역이 아직 반영되지 않았습니다. 앱 종료 후 재실행해주세요.", null);
        } else {
          Toaster.showDialog(RegisterWithPearlActivity.this, null, "결제에 실패했습니다. 돛단배 카페앱에서 문의해주세요",
              "네", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  openCafeApp();
                }
              }, "아니오", null);
        }
        return;
      }

      String sku = purchase.getSku();
      if (sku == null) {
        Toaster.show("Error purchasing. SKU is null.");
        return;
      }
      Log.d("IAP", "Purchase successful. >> " + sku);

      // Only the pearl SKU is consumed; any other SKU is logged and ignored.
      if ("pearl_11".equals(sku)) {
        showProgress();
        iapHelper.consumeAsync(purchase, consumeListener);
      }
    }
  };
  /**
   * Central provisioning step for both new and leftover purchases; the progress dialog stays up
   * until verifyAccount or an error path ends it.
   */
  com.android.vending.billing.util.IabHelper.OnConsumeFinishedListener consumeListener = new com.android.vending.billing.util.IabHelper.OnConsumeFinishedListener() {
    @Override
    public void onConsumeFinished(com.android.vending.billing.util.Purchase purchase, com.android.vending.billing.util.IabResult result) {
      Log.d("IAP", "Consumption finished. Purchase: " + purchase + ", result: " + result);

      // if we were disposed of in the meantime, quit.
      if (iapHelper == null) {
        hideProgress();
        return;
      }

      if (result.isSuccess()) {
        Log.d("IAP", "Consumption successful. Provisioning.");
        showProgress();

        String payload = purchase.getDeveloperPayload();
        if (payload != null) {
          String[] split = payload.split(",");
          email = split[1];
          year = Integer.parseInt(split[2]);
          isMan = Boolean.parseBoolean(split[3]);

          User user = UserPrefs.getInstance().getUser();
          user.email = email;
          user.year = year;
          user.is_man = isMan;
        }

        new ConsumePurchaseRequest(purchase).execute(new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            String result = response.optString("result");
            // "already done" counts as success, so a purchase the server already recorded still
            // moves on to verification.
            if ("ok".equals(result) || "already done".equals(result)) {
              verifyAccount();
            } else {
              hideProgress();
              // Prefers the server's message field and falls back to the raw result string.
              String message = response.optString("message", null);
              if (message == null) {
                message = result;
              }
              if (message != null) {
                Toaster.showDialog(null, message, null);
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
        // A failed consumption stops the flow, and no server request is sent.
        hideProgress();
        Toaster.showDialog(null, "Error while consuming: " + result, null);
      }
      Log.d("IAP", "End consumption flow.");
    }
  };

  /**
   * Sends the plain ApiRequest; only an "ok" result saves the fields into UserPrefs with the
   * returned _id. Any other result, or a network error after its dialog is confirmed, closes the
   * activity.
   */
  private void verifyAccount() {
    Toaster.show("잠시만 기다려주세요.");
    new ApiRequest().execute(new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        String result = response.optString("result");
        if (!"ok".equals(result)) {
          Toaster.show("Error: " + response.optString("result"));
          finish();
          return;
        }
        User user = UserPrefs.getInstance().getUser();
        user.email = email;
        user.year = year;
        user.is_man = isMan;
        UserPrefs.getInstance().setUser(user);
        UserPrefs.getInstance().setUserId(response.optLong("_id"));

        goToMain();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Toaster.showDialog(null, "Error: " + error, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
      }
    });
  }

  private void goToMain() {
    Intent intent = new Intent(this, MainActivity.class);
    // The isFirst extra flags the main screen as opened straight after registration.
    intent.putExtra("isFirst", true);
    startActivity(intent);
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (iapHelper != null) {
      try {
        iapHelper.dispose();
      } catch (Exception e) {
        // empty.
      }
      iapHelper = null;
    }
  }

  @Override
  protected String getScreenPath() {
    return "/register/register_with_pearl";
  }
}
