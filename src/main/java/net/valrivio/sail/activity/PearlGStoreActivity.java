/*
 * Runs a pearl top-up screen that sells pearl packs through the Play in-app billing helper, with
 * rows that open free offer walls or other payment screens. onCreate starts billing setup; once
 * setup succeeds, owned purchases are queried, and any leftover purchase is sent to the app server
 * before it is consumed on the device. A tap on a row goes through purchase(), which checks the
 * setup state, the half-price event and the shared purchasing flag before it opens the Play
 * purchase flow. After a purchase, the server is told first, then the purchase is consumed
 * locally, and the pearl count is reloaded from the server. refreshPearls also updates the server
 * clock, which can end the half-price event.
 */
package net.valrivio.sail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.tnkfactory.ad.TnkSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.request.ConsumePurchaseRequest;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.ui.EventUtil;

import org.json.JSONObject;

public class PearlGStoreActivity extends ToolbarActivity {
    /**
     * Shown once on the next onResume and then cleared, so a dialog stored here never appears
     * twice.
     */
    private AlertDialog pendingDialog;
    private net.valrivio.sail.ad.AdBannerView adBanner;
    private TextView pearlText;
    /**
     * Last pearl count reported by the server, 0 until the first response. refreshPearls compares
     * against it to detect a top-up.
     */
    private int pearlCount;
    private LinearLayout contentLayout;
    private IabHelper iabHelper;
    /**
     * Set only after the billing setup callback reports success. purchase() refuses to start until
     * then.
     */
    private boolean setupSuccessful;
    /**
     * Non-null only when billing setup failed. purchase() checks it first and offers the cafe link
     * instead of a purchase.
     */
    private String setupError;
    private boolean halfPriceEvent = false;
    /**
     * Starts as device time, then is replaced by the server's current_time after each successful
     * refresh. It is used only to show the date when a half-price SKU is refused.
     */
    private long serverTime = System.currentTimeMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the item rows below are built, because it sets halfPriceEvent, which
        // chooses between the normal and the half-price rows.
        setupToolbar();

        iabHelper = new IabHelper(this);
        iabHelper.enableDebugLogging(Logger2.DEBUG);

        setupSuccessful = false;
        setupError = null;
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("IAP", "Setup finished.");

                // onDestroy nulls the helper, so a setup callback that arrives after the screen is
                // gone stops here.
                if (iabHelper == null)
                    return;

                //noinspection SimplifiableIfStatement
                if (!result.isSuccess()) {
                    setupError = "결제 모듈에 문제가 발생했습니다. 돛단배 카페앱에 문의해주세요: " + result.getMessage();
                    return;
                }

                Log.d("IAP", "Setup successful. Querying inventory.");
                setupSuccessful = true;

                // Blocks purchase() while the inventory query runs. inventoryListener clears it
                // again.
                purchasing = true;
                iabHelper.queryInventoryAsync(inventoryListener);
            }
        });

        IgawCommon.setUserId("" + UserPrefs.getInstance().getUserId());
        setContentView(R.layout.item_store);

        setTitle("진주 충전소");
        adBanner = new net.valrivio.sail.ad.AdBannerView(findViewById(R.id.ad_frame));

        pearlText = (TextView) findViewById(R.id.perl_text);
        contentLayout = (LinearLayout) findViewById(R.id.linear_content);

        Button goBtn = (Button) findViewById(R.id.go_btn);
        goBtn.setText("아이템 상점 가기");
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent it = new Intent(PearlGStoreActivity.this, ItemStoreActivity.class);
                // With CLEAR_TOP plus SINGLE_TOP, an ItemStoreActivity already in the back stack
                // is reused and the activities above it are closed, so a second copy is not
                // stacked.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
            }
        });

        // Free offer-wall rows are shown unless the caller passes show_free=false.
        boolean showFree = getIntent().getBooleanExtra("show_free", true);
        if (showFree) {
            StoreItemView view;

            view = new StoreItemView(this);
            view.setItem(R.drawable.store_icon_store, "애드팝콘 무료 충전소", null);
            view.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IgawAdpopcorn.openOfferWall(PearlGStoreActivity.this);
                }
            });
            contentLayout.addView(view.hideDecorations().getView());

            view = new StoreItemView(this);
            view.setItem(R.drawable.store_icon_store, "TNK 무료 충전소", null);
            view.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user name is set from the current prefs each time, right before the ad
                    // list opens.
                    TnkSession.setUserName(PearlGStoreActivity.this, "" + UserPrefs.getInstance().getUserId());
                    TnkSession.showAdList(PearlGStoreActivity.this, "진주 적립하기");
                }
            });
            contentLayout.addView(view.getView());
        }

        StoreItemView view;

        view = new StoreItemView(this);
        view.setItem(R.drawable.store_icon_pearl, "진주 11개 구매", "1,100원");
        view.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("pearl_11");
            }
        });
        contentLayout.addView(view.hideDecorations().getView());

        // Only the _half SKUs are sold during the event. The 35 and 120 packs are otherwise sold
        // at normal price. The row set is fixed here and is not rebuilt if a later refresh ends
        // the event.
        if (halfPriceEvent) {
            view = new StoreItemView(this);
            view.setItem(R.drawable.store_icon_pearl, "진주 35개 구매 (50% 할인)", "3,300원(X) → 1,650원");
            view.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase("pearl_35_half");
                }
            });
            contentLayout.addView(view.hideDecorations().getView());
            view = new StoreItemView(this);
            view.setItem(R.drawable.store_icon_pearl, "진주 120개 구매 (50% 할인)", "11,000원(X) → 5,500원");
            view.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase("pearl_120_half");
                }
            });
            contentLayout.addView(view.getView());
        } else {
            view = new StoreItemView(this);
            view.setItem(R.drawable.store_icon_pearl, "진주 35개 구매", "3,300원");
            view.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase("pearl_35");
                }
            });
            contentLayout.addView(view.hideDecorations().getView());
            view = new StoreItemView(this);
            view.setItem(R.drawable.store_icon_pearl, "진주 120개 구매", "11,000원");
            view.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase("pearl_120");
                }
            });
            contentLayout.addView(view.getView());
        }

        view = new StoreItemView(this);
        view.setItem(R.drawable.store_icon_gift, "상품권/신용카드로 결제하기", null);
        view.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PearlGStoreActivity.this, PearlStoreActivity.class));
            }
        });
        contentLayout.addView(view.getView());

        // Debug builds get a row for Play's static test SKU, which the inventory and purchase
        // paths also accept.
        if (Logger2.DEBUG) {
            view = new StoreItemView(this);
            view.setItem(R.drawable.store_icon_pearl, "android.test.purchased", "test");
            view.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase("android.test.purchased");
                }
            });
            contentLayout.addView(view.getView());
        }

        // Called only after every row has been added, so the animation covers all of them.
        ItemStoreActivity.animateChildrenIn(contentLayout, 100);
    }

    private void setupToolbar() {
        // 할인 판매 이벤트
        halfPriceEvent = EventUtil.isTodayFirstSaturday();
        // The popup shows only when at least one day has passed since it was last marked. For
        // example, if it was marked at 10:00, it won't show again before 10:00 the next day.
        if (halfPriceEvent && UserPrefs.getInstance().getHalfPopupShowed() + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
            UserPrefs.getInstance().markHalfPopupShowed();
            Toaster.showDialog("반값 할인!!", "돛단배는 매달 첫째주 토요일에 진주를 50% 세일합니다~! 진주 35개, 120개를 반값에 구매하세요! ", null);
        }

    }

    /**
     * A single store row built from item_store_item. The setters find their views inside that
     * row's own layout.
     */
    private static class StoreItemView extends net.valrivio.sail.ad.BaseViewHolder {
        ImageView icon;
        TextView title;
        TextView description;

        protected StoreItemView(Context context) {
            super(context, R.layout.item_store_item);

            icon = (ImageView) findView(R.id.icon);
            title = (TextView) findView(R.id.title);
            description = (TextView) findView(R.id.description);
        }

        void setItem(int iconId, String titleText, String descText) {
            icon.setImageResource(iconId);
            title.setText(titleText);
            // Rows passed a null or empty description collapse that line completely, as the
            // free-charge and payment rows do.
            if (TextUtils.isEmpty(descText)) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText(descText);
            }
        }

        StoreItemView hideDecorations() {
            final View divider = findView(R.id.divider);
            // The divider is made INVISIBLE, so its space is kept, while the gap is made GONE, so
            // its space collapses.
            divider.setVisibility(View.INVISIBLE);
            final View gap = findView(R.id.gap);
            gap.setVisibility(View.GONE);
            return this;
        }

        void setItemClickListener(View.OnClickListener onClickListener) {
            // The listener goes on the wrapper view, so the whole row responds to taps, not just
            // the title.
            final View wrapper = findView(R.id.wrapper);
            wrapper.setOnClickListener(onClickListener);
        }
    }

    @Override
    protected String getScreenPath() {
        return "/pearl_gstore";
    }

    protected void purchase(String sku) {
        // The checks run in this order, so a setup failure is reported before anything else. For
        // example, a tap before setup finishes has no setupError and setupSuccessful is false, so
        // only the "not connected yet" toast appears.
        if (!TextUtils.isEmpty(setupError)) {
            Toaster.showDialog(null, setupError, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openCafe();
                }
            });
            return;
        }
        if (!setupSuccessful) {
            Toaster.show("아직 결제 서버에 접속되지 않았습니다. 잠시 후 다시 시도해주세요.");
            return;
        }
        // halfPriceEvent may have been turned off by the server date in refreshPearls. The
        // half-price rows are still on screen, so the tap is refused here, with the server date
        // shown.
        if (sku.endsWith("_half") && !halfPriceEvent) {
            Toaster.showDialog(null, "서버 날짜 기준으로 첫째주 토요일이 되지 않았어요. 나중에 다시 시도해주세요~\n\n서버 날짜: " +
                    new SimpleDateFormat("yyyy-MM-dd (E)", Locale.KOREA).format(new Date(serverTime)), null);
            return;
        }
        if (purchasing) {
            Toaster.show("결제 서버에 접속 중입니다. 잠시 후 다시 시도해주세요.");
            return;
        }

        try {
            // The request code is passed back through onActivityResult, where the helper matches
            // it. The helper throws IllegalStateException while another of its async operations is
            // still running.
            iabHelper.launchPurchaseFlow(this, sku, 10001, purchaseListener, "");
        } catch (IllegalStateException ise) {
            Toaster.show("진행중입니다.");
        }
    }

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("IAP", "Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null)
                return;

            if (result.isFailure()) {
                // In the Play billing API, response 7 means the item is already owned, that is, an
                // earlier purchase has not been consumed yet.
                if (result.getResponse() == 7) {
                    Toaster.showDialog(null, "최근 결제 내역이 아직 반영되지 않았습니다. 앱 종료 후 재실행해주세요.", null);
                } else {
                    Toaster.showDialog(PearlGStoreActivity.this, null, "결제에 실패했습니다. 돛단배 카페앱에서 문의해주세요", "네", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openCafe();
                        }
                    }, "아니오", null);
                }
                return;
            }

            final String sku = purchase.getSku();
            if (sku == null) {
                Toaster.show("Error purchasing. SKU is null.");
                return;
            }

            Log.d("IAP", "Purchase successful. >> " + sku);

            // Any SKU other than a pearl pack or the test SKU is neither reported to the server
            // nor consumed.
            if (!sku.startsWith("pearl_")
                    && !"android.test.purchased".equals(sku))
                return;

            // The server hears about the purchase before the local consume. This way a purchase
            // the server never received stays owned, and the next inventory query picks it up
            // again.
            new ConsumePurchaseRequest(purchase).execute(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Kept true until consumeListener runs, so no new purchase can start while the
                    // consume is pending.
                    purchasing = true;

                    handlePurchaseResponse(response);
                }

                public void handlePurchaseResponse(JSONObject json) {
                    if (iabHelper == null)
                        return;

                    // A failure here ends the purchase (consumeListener won't run), and the
                    // confirmation dialog below still appears.
                    try {
                        iabHelper.consumeAsync(purchase, consumeListener);
                    } catch (Exception e) {
                        purchasing = false;
                    }

                    // A message from the server replaces the default completion text. The refresh
                    // with checkIncrease runs only after the user dismisses the dialog.
                    String msg = json.optString("message", null);
                    Toaster.showDialog(null, msg == null ? "결제가 완료되었습니다. 곧 진주가 충전됩니다. (내 프로필에서 진주 확인 가능)" : msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshPearls(true);
                                }
                            }
                    );
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toaster.showDialog(null, "돛단배 서버와 통신중 에러가 발생했습니다: "+error.getMessage(), null);
                }
            });
        }
    };

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Cleared on every outcome, including failure, so a failed query does not block
            // purchases.
            purchasing = false;

            Log.d("IAP", "Query inventory finished.");
            if (iabHelper == null)
                return;

            if (result.isFailure()) {
                return;
            }

            Log.d("IAP", "Query inventory was successful.");

            // Only these SKUs are checked for leftover purchases. Purchases of any other SKU are
            // ignored here.
            String[] skus = {"pearl_11", "pearl_35", "pearl_120",
                    "pearl_35_half", "pearl_120_half",
                    "android.test.purchased"
            };
            for (String sku : skus) {
                final Purchase purchase = inventory.getPurchase(sku);
                if (purchase == null) {
                    continue;
                }

                new ConsumePurchaseRequest(purchase).execute(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        purchasing = true;
                        handleInventoryResponse(response);
                    }

                    public void handleInventoryResponse(JSONObject json) {
                        if (iabHelper == null)
                            return;

                        iabHelper.consumeAsync(purchase, consumeListener);

                        // Runs right away rather than after the consume finishes, because the
                        // server has already answered.
                        refreshPearls(true);
                    }
                }, null);
                return; // 1개만 처리.
            }
        }
    };

    /**
     * Shared busy flag. It is set during the inventory query and between the server response and
     * the end of the local consume, and purchase() refuses while it is set.
     */
    boolean purchasing = false;

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Cleared whatever the consume result is.
            purchasing = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("IAP", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null) return;

        // The helper returns false for results that are not its own purchase flow, and those go to
        // the superclass.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("IAP", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        if (adBanner != null) adBanner.removeAdView();
        super.onDestroy();

        if (iabHelper != null) try {
            iabHelper.dispose();
        } catch (Exception e) {
        }
        // Nulling the helper makes every pending billing and server callback that checks it return
        // early.
        iabHelper = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No increase dialog here, because a refresh on resume is not a top-up.
        refreshPearls(false);

        if (pendingDialog != null) {
            pendingDialog.show();
            pendingDialog = null;
        }
    }

    private void refreshPearls(final boolean checkIncrease) {
        // Captured before the request, so the comparison uses the count from before this call. For
        // example, prev 10 and a reply of 21 show the "total 21" dialog.
        final int prevCount = pearlCount;

        new FuncRequest("my_info").execute(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject json) {
                if ("ok".equals(json.optString("result"))) {
                    JSONObject user = json.optJSONObject("user");
                    pearlCount = user.optInt("perl");
                    UserPrefs.getInstance().setUserId(user.optLong("_id"));
                    UserPrefs.getInstance().setPhotoEnabledUntil(user.optLong("photo_enabled"));
                    GlobalApplication.setMuteUntil(user.optLong("blocked_time"));
                    pearlText.setText(getResources().getQuantityString(R.plurals.have_pearl, pearlCount, pearlCount));

                    if (checkIncrease && pearlCount > prevCount) {
                        Toaster.showDialog(null, "진주가 총 " + pearlCount + "개로 충전되었습니다.", null);
                    }

                    // This local variable shadows the field, which is why the assignment below
                    // names the field with PearlGStoreActivity.this.
                    long serverTime = json.optLong("current_time", 0);
                    // This can only switch the event off, never on. If current_time is missing,
                    // the value passed is 0.
                    if (halfPriceEvent && !EventUtil.isFirstSaturday(serverTime)) {
                        halfPriceEvent = false;
                    }
                    PearlGStoreActivity.this.serverTime = serverTime;
                } else {
                    pearlText.setText(R.string.loading_failed);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pearlText.setText(R.string.loading_failed);
            }
        });
    }

    private void openCafe() {
        try {
            // When the cafe app is not installed, the launch intent is null and startActivity
            // throws, so control lands in the catch, which offers the store page instead.
            startActivity(getPackageManager().getLaunchIntentForPackage("com.example.cafe"));
            Analytics.getInstance(PearlGStoreActivity.this).track("Setting", "Cafe", "", 1);
        } catch (Exception e) {
            Toaster.showDialog(PearlGStoreActivity.this, null, "카페앱이 설치되어있지 않습니다. 마켓에서 다운로드 받으세요~", "마켓 가기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.cafe"));
                    startActivity(intent);

                    Analytics.getInstance(PearlGStoreActivity.this).track("PearlGStore", "CafeMarket", "", 1);
                }
            }, "닫기", null);
        }
    }
}
