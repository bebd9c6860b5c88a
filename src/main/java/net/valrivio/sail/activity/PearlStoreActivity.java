/*
 * Runs the in-app pearl store for Korean users; anyone else is sent to an offer wall and the
 * activity finishes at once. onCreate builds a list of card-payment pearl packages, and the last
 * row swaps the list for gift-card packages. Tapping a package opens a confirmation dialog, which
 * launches PaymentActivity with the package's product code, using the package index as the request
 * code. onActivityResult reads the payment outcome, and refreshPearlCount re-fetches the user's
 * pearl balance from the server.
 */
package net.valrivio.sail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.example.payment.PaymentActivity;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.ad.BaseViewHolder;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.ui.EventUtil;

import org.json.JSONObject;

public class PearlStoreActivity extends ToolbarActivity {

	/**
	 * Last pearl balance reported by the server. refreshPearlCount compares it with the new
	 * balance to detect that a purchase went through.
	 */
	private int perlCount;
	private TextView perlText;
	private AlertDialog alertDialog;
	private LinearLayout contentLayout;
	private AdBannerView adBanner;
	/**
	 * Holds the default false only until setupToolbar sets it, which must run before the package
	 * rows are built because it decides which price set is shown.
	 */
	private boolean discountActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The user id is passed to the tracking SDK before the locale check, so it is also set for
		// users who are sent to the offer wall.
		IgawCommon.setUserId("" + UserPrefs.getInstance().getUserId());

		// For non-Korean users, any RuntimeException from opening the offer wall is swallowed so
		// that finish() still runs; the store layout is never built for them.
		if (!UserPrefs.getInstance().getUser().isKorean()) {
			try {
				IgawAdpopcorn.openOfferWall(this);
			} catch (RuntimeException ignore) {}
			finish();
			return;
		}

		// Must precede the discountActive branch below, since it is the only place that sets the
		// flag.
		setupToolbar();

		setContentView(R.layout.item_store);
		setTitle("상품권/신용카드로 결제하기");

		findViewById(R.id.alternative_label).setVisibility(View.VISIBLE);
		findViewById(R.id.go_btn).setVisibility(View.GONE);
		adBanner = new AdBannerView(findViewById(R.id.ad_frame));

		perlText = (TextView) findViewById(R.id.perl_text);
		contentLayout = (LinearLayout) findViewById(R.id.linear_content);

		StoreItemView obj1 = new StoreItemView(this);
		obj1.bind(R.drawable.store_icon_pearl, "진주 11개 구매", "1,100원");
		obj1.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPurchaseDialog("진주 11개 구매", "1,100원", "90A1DCA5CEC53112C865E496FF85631AC9", 1);
			}
		});
		contentLayout.addView(obj1.hideDividers().getView());

		// The discounted and regular rows use different product codes but the same request codes
		// (2 and 3), so onActivityResult cannot tell them apart.
		if (discountActive) {
			StoreItemView obj2 = new StoreItemView(this);
			obj2.bind(R.drawable.store_icon_pearl, "진주 35개 구매 (50% 할인)", "3,300원(X) → 1,650원");
			obj2.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPurchaseDialog("진주 35개 구매", "1,650원", "90426AC5C686EC4632FFDDF1BB2E24B2AB", 2);
				}
			});
			contentLayout.addView(obj2.hideDividers().getView());

			StoreItemView obj3 = new StoreItemView(this);
			obj3.bind(R.drawable.store_icon_pearl, "진주 120개 구매 (50% 할인)", "11,000원(X) → 5,500원");
			obj3.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPurchaseDialog("진주 120개 구매", "5,500원", "9064D4554A4FA016972FC8A652ABEFB535", 3);
				}
			});
			contentLayout.addView(obj3.hideDividers().getView());
		} else {
			StoreItemView obj2 = new StoreItemView(this);
			obj2.bind(R.drawable.store_icon_pearl, "진주 35개 구매", "3,300원");
			obj2.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPurchaseDialog("진주 35개 구매", "3,300원", "9030CAA371FFFC6817837F18CD33336600", 2);
				}
			});
			contentLayout.addView(obj2.hideDividers().getView());

			StoreItemView obj3 = new StoreItemView(this);
			obj3.bind(R.drawable.store_icon_pearl, "진주 120개 구매", "11,000원");
			obj3.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPurchaseDialog("진주 120개 구매", "11,000원", "9027DE0971FD5D78CC7559F71B667A6E8D", 3);
				}
			});
			contentLayout.addView(obj3.hideDividers().getView());
		}

		StoreItemView obj4 = new StoreItemView(this);
		obj4.bind(R.drawable.store_icon_gift, "상품권으로 진주 구매", null);
		obj4.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showGiftItems();
			}
		});
		contentLayout.addView(obj4.getView());

		// The stagger value here is 100, while the gift list uses 200.
		ItemStoreActivity.animateChildrenIn(contentLayout, 100);
	}

	private void setupToolbar() {
		// Recomputed on each onCreate, so the discount follows the device date at the moment the
		// screen opens.
		discountActive = EventUtil.isTodayFirstSaturday();

		if (discountActive) {
			// 1000*60*60*24 = 86,400,000 ms, which is one day. If the popup was last marked at
			// time T, it shows again only once now exceeds T + 86,400,000, so it appears at most
			// once per day.
			if (UserPrefs.getInstance().getHalfPopupShowed() + 1000 * 60 * 60 * 24 < System.currentTimeMillis()) {
				UserPrefs.getInstance().markHalfPopupShowed();

				Toaster.showDialog(
						"반값 할인!!",
						"돛단배는 매달 첫째주 토요일에 진주를 50% 세일합니다~! 진주 35개, 120개를 반값에 구매하세요! ",
						null);
			}
		}
	}

	private void showGiftItems() {
		// Replaces the card packages in place rather than opening a new screen. There is no way
		// back to the card list except reopening the activity.
		contentLayout.removeAllViews();

		StoreItemView obj1 = new StoreItemView(this);
		obj1.bind(R.drawable.store_icon_pearl, "진주 10개 구매", "상품권 1,000원 사용");
		obj1.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPurchaseDialog("진주 10개 구매", "1,000원", "141CA028F6E69F486D4B38C6656F25EE", 9);
			}
		});
		contentLayout.addView(obj1.hideDividers().getView());

		StoreItemView obj2 = new StoreItemView(this);
		obj2.bind(R.drawable.store_icon_pearl, "진주 54개 구매", "상품권 5,000원 사용");
		obj2.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPurchaseDialog("진주 54개 구매", "5,000원", "26777E9D7D0B23E775A5EFFEE16E8381", 10);
			}
		});
		contentLayout.addView(obj2.hideDividers().getView());

		StoreItemView obj3 = new StoreItemView(this);
		obj3.bind(R.drawable.store_icon_pearl, "진주 108개 구매", "상품권 10,000원 사용");
		obj3.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPurchaseDialog("진주 108개 구매", "10,000원", "759772C1E680206E6B9D185C28380A19", 11);
			}
		});
		contentLayout.addView(obj3.getView());

		ItemStoreActivity.animateChildrenIn(contentLayout, 200);
	}

	/**
	 * The price string is only shown in the dialog text. The code and index are passed unchanged
	 * to startPayment when the positive button is pressed. Cancel dismisses the dialog and does
	 * nothing else.
	 */
	protected void showPurchaseDialog(final String title, final String price, final String code, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage("진주를 구입하시겠습니까?\n\n결제 업체명은 '예시상사'이며 결제방법에 따라 '탭투페이'/'인포허브'로 표시됩니다. " +
				"진주는 소모성 아이템이기 때문에 한번 구매하시면 환불할 수 없으니 신중히 고려한 후에 구매를 진행해주세요.\n\n" +
				"부가세를 포함한 총 결제금액은 " + price + "입니다.");
		builder.setPositiveButton("결제", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startPayment(code, index);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * requestCode doubles as the package index: 1-3 for card packages, 9-11 for gift-card
	 * packages.
	 */
	private void startPayment(String value, int requestCode) {
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("PARAM_COUNTRY", "KR");
		intent.putExtra("PARAM_VALUE", value);
		intent.putExtra("USE_PAY_PHONE", "N");
		// Comma-joined payload, for example user 42 buying package 2 gives "buy_perl,42,2". It is
		// returned as APP_PARAM in the result intent.
		intent.putExtra("APP_PARAM", "buy_perl," + UserPrefs.getInstance().getUserId() + "," + requestCode);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled payment screen, or one that returns no intent, ends here silently with no
		// message.
		if (Activity.RESULT_OK != resultCode || data == null) {
			return;
		}

		String RESULT_CODE = data.getStringExtra("RESULT_CODE");
		String ORDER_NO = data.getStringExtra("ORDER_NO");
		// RESULT가 100이면 결제 완료된 상태이므로 완료되었다는 메시지를 보여 주자.

		String APP_PARAM = data.getStringExtra("APP_PARAM");
		String CRCY_PRC = data.getStringExtra("APP_IN_CRCY_PRC");

		// Any other code, including null when the extra is missing, falls to the "not paid" toast.
		if ("100".equals(RESULT_CODE)) {
			Toaster.showDialog(
					null,
					"결제가 완료되었습니다. 곧 진주가 충전됩니다. (내 프로필에서 진주 확인 가능)",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Refreshes only after the user dismisses the dialog, and passes true
							// so that a higher balance triggers the "charged" popup.
							refreshPearlCount(true);
						}
					});
		} else {
			Toaster.show("결제되지 않았습니다.");
		}
	}

	@Override
	protected void onDestroy() {
		// adBanner is null when onCreate finished early for non-Korean users.
		if (adBanner != null) {
			adBanner.removeAdView();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passes false so that returning to the screen updates the balance text without showing
		// the purchase popup.
		refreshPearlCount(false);

		// The dialog is shown once and then cleared so it does not reappear on the next resume.
		if (alertDialog != null) {
			alertDialog.show();
			alertDialog = null;
		}
	}

	/**
	 * Sends the "my_info" request and, on an "ok" result, updates the pearl label and several user
	 * preferences. Both a non-ok result and a network error set the label to the loading-failed
	 * text.
	 */
	private void refreshPearlCount(final boolean showPopupWhenPurchased) {
		// Captured before the async request, so the comparison uses the balance from before this
		// refresh. For example, 5 before and 16 in the response triggers the popup.
		final int originalCount = perlCount;
		FuncRequest request = new FuncRequest("my_info");
		request.execute(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// A non-ok result leaves perlCount and the stored prefs unchanged.
						if (!"ok".equals(jsonObject.optString("result"))) {
							perlText.setText(R.string.loading_failed);
							return;
						}

						JSONObject user = jsonObject.optJSONObject("user");
						// optInt yields 0 when "perl" is missing.
						perlCount = user.optInt("perl");
						UserPrefs.getInstance().setUserId(user.optLong("_id"));
						UserPrefs.getInstance().setPhotoEnabledUntil(user.optLong("photo_enabled"));
						GlobalApplication.setMuteUntil(user.optLong("blocked_time"));
						perlText.setText(getResources().getQuantityString(R.plurals.have_pearl, perlCount, perlCount));

						// 구매 후 진주가 늘어났으면 충전 안내
						if (showPopupWhenPurchased && perlCount > originalCount) {
							Toaster.showDialog(
									null, "진주가 총 " + perlCount + "개로 충전되었습니다.", null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						perlText.setText(R.string.loading_failed);
					}
				}
		);
	}

	@Override
	protected String getScreenPath() {
		return "/pearl_store";
	}

	/**
	 * Wraps one store row inflated from item_store_item. The title, description, icon and click
	 * target are reached through BaseViewHolder.findView.
	 */
	private static class StoreItemView extends BaseViewHolder {
		String title;
		TextView titleView, descriptionView;
		ImageView iconView;

		protected StoreItemView(Context context) {
			super(context, R.layout.item_store_item);
			iconView = (ImageView) findView(R.id.icon);
			titleView = (TextView) findView(R.id.title);
			descriptionView = (TextView) findView(R.id.description);
		}

		/**
		 * A null or empty description hides the description view, as the gift-card entry row does.
		 * VISIBLE is set again explicitly in the other branch.
		 */
		void bind(int iconRes, String title, String description) {
			iconView.setImageResource(iconRes);
			titleView.setText(title);
			this.title = title;
			if (TextUtils.isEmpty(description)) {
				descriptionView.setVisibility(View.GONE);
			} else {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(description);
			}
		}

		/**
		 * Returns this so it can be chained before getView(). Each list's last row skips this call
		 * and keeps its divider and gap.
		 */
		StoreItemView hideDividers() {
			findView(R.id.divider).setVisibility(View.INVISIBLE);
			findView(R.id.gap).setVisibility(View.GONE);
			return this;
		}

		void setClickListener(View.OnClickListener listener) {
			findView(R.id.wrapper).setOnClickListener(listener);
		}
	}
}
