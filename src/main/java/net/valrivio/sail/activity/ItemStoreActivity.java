/*
 * Builds the item store screen, where a user spends pearls on timed features such as photo
 * sending, removing the bottom ad and same-area sending. onCreate adds one row per item to a
 * vertical layout and animates the rows in. Each onResume asks the server for the user's pearl
 * balance, feature expiry times and current prices. Tapping a row opens a dialog of purchase
 * options, and the chosen option goes through purchaseItem, which asks for confirmation and sends
 * the buy request. The static itemDurations map is shared by every instance; it holds each item's
 * pearl price and is refreshed from the server.
 */
package net.valrivio.sail.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.ad.BaseViewHolder;
import net.valrivio.sail.adapter.StoreItem;
import net.valrivio.sail.adapter.StoreItemAdapter;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.BuyItemRequest;
import net.valrivio.sail.request.FuncRequest;

import org.json.JSONObject;

public class ItemStoreActivity extends ToolbarActivity {

	/**
	 * Kept so the store-info response can later write the photo expiry time into this row's
	 * description.
	 */
	private StoreItemView photoItem;

	/**
	 * Slides and fades in each child of the group, one after another, spaced by the given delay.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static void animateChildrenIn(final ViewGroup group, final int delay) {
		// Below Ice Cream Sandwich the children stay visible in place with no animation.
		final int version = Build.VERSION.SDK_INT;
		if (version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		final Handler handler = new Handler();

		final ViewGroup parent = group;
		// A pre-draw listener runs after layout, so each child's height is known and can be used
		// as its starting offset.
		parent.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Removed on first use so the animation runs once, not on every later
						// redraw.
						parent.getViewTreeObserver().removeOnPreDrawListener(
								this);
						final int childCount = parent.getChildCount();
						for (int i = 0; i < childCount; i++) {
							final View v = parent.getChildAt(i);
							// A pivot at the top-left corner makes the 5 degree tilt swing each
							// row around that corner.
							v.setPivotX(0);
							v.setPivotY(0);
							v.setAlpha(0.0f);
							v.setTranslationY(v.getHeight());
							v.setRotation(5);
						}
						// Child i starts at delay * i milliseconds; with delay 200 and four rows
						// the starts are 0, 200, 400 and 600 ms, and each runs 300 ms, so the last
						// row settles at 900 ms.
						for (int i = 0; i < childCount; i++) {
							final View childAt = parent.getChildAt(i);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									childAt.animate().setDuration(300)
											.alpha(1.0f).translationY(0)
											.rotation(0);
								}
							}, delay * i);
						}
						// Returning false cancels this frame, so the rows are never drawn in their
						// final place before they fade in.
						return false;
					}
				});
	}

	private LinearLayout contentLayout;
	private AdBannerView adBanner;
	private TextView perlText;
	/**
	 * Pearl balance from the last store-info response; it is only used for the balance text.
	 */
	private int perlCount;
	/**
	 * Stays null when the user's locale is not "ko", because the row is created only then; the
	 * info handler checks for null.
	 */
	private StoreItemView sameAreaItem;
	/**
	 * Maps an item key to the pearl count shown in the purchase confirmation. The values below are
	 * defaults, and loadItemStoreInfo replaces any entry for which the server sends a positive
	 * number. A missing or zero entry makes purchaseItem ignore that item.
	 */
	public static final ConcurrentHashMap<String, Integer> itemDurations = new ConcurrentHashMap<>();

	static {
		itemDurations.put("photo_24h", 2);
		itemDurations.put("photo_7d", 10);
		itemDurations.put("photo_30d", 20);
		itemDurations.put("bottom_ad_30d", 12);
		itemDurations.put("bottom_ad_forever", 36);
		itemDurations.put("same_area_5_3d", 5);
		itemDurations.put("same_area_5_30d", 30);
		itemDurations.put("same_area_50_3d", 10);
		itemDurations.put("same_area_50_30d", 60);
		itemDurations.put("reset_manner_factor", 60);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_store);
		setTitle(R.string.main_menu_store);
		adBanner = new AdBannerView(findViewById(R.id.ad_frame));

		perlText = (TextView) findViewById(R.id.perl_text);
		contentLayout = (LinearLayout) findViewById(R.id.linear_content);

		// CLEAR_TOP with SINGLE_TOP brings back an existing PearlGStoreActivity from the back
		// stack instead of stacking a second one.
		findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentStore = new Intent(ItemStoreActivity.this, PearlGStoreActivity.class);
				intentStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentStore.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ItemStoreActivity.this.startActivity(intentStore);
			}
		});
		// photo
		StoreItemView item = new StoreItemView(this);
		item.setItem(R.drawable.store_icon_photo, getString(R.string.item_send_photo), getString(R.string.item_send_photo_desc));
		item.setClickAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoDialog();
			}
		});

		// The user is read from prefs and its locale decides which rows are added, so row order is
		// photo, same area, bottom ad, then the reset row.
		User user = UserPrefs.getInstance().getUser();
		contentLayout.addView(item.getView());

		photoItem = item;

		if ("ko".equals(user.locale)) {
			StoreItemView sameAreaView = new StoreItemView(this);
			sameAreaView.setItem(R.drawable.store_icon_location, "같은 지역으로 보내기 추가", null);
			sameAreaView.setClickAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSameAreaDialog();
				}
			});
			contentLayout.addView(sameAreaView.getView());
			sameAreaItem = sameAreaView;
		}

		// The bottom-ad row is left out once that item is owned; if it is bought while this screen
		// is open, the row stays until the activity is recreated.
		if (!UserPrefs.getInstance().isNoBottomAd()) {
			StoreItemView adItem = new StoreItemView(this);
			adItem.setItem(R.drawable.store_icon_ad, getString(R.string.item_remove_bottom_ad), null);
			adItem.setClickAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBottomAdDialog();
				}
			});
			contentLayout.addView(adItem.getView());
		}
		
		if ("ko".equals(user.locale)) {
			StoreItemView mannerView = new StoreItemView(this);
			mannerView.setItem(R.drawable.store_icon_meet, "만남성향 초기화", null);
			mannerView.setClickAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reset purchase is two steps: a notice dialog first, and only its confirm
					// button opens the option dialog.
					DialogInterface.OnClickListener okListenner = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showMannerResetDialog();
						}
					};

					// A third note line is appended only when GlobalApplication.muted is set.
					Toaster.showDialog("참고사항",
							"1. 구매전에 내 프로필에서 만남성향인지 꼭 확인해주세요. (대화선호 상태에서는 구매하실 필요가 없습니다).\n2. 초기화 이후에 또 다시 만남요구 및 스팸으로 신고되면 다시 만남성향이 될 수 있습니다."
                                    + (GlobalApplication.muted ? "\n3. 이 아이템을 구매해도 해적은 해제되지 않습니다." : ""),
							okListenner);
				}
			});
			contentLayout.addView(mannerView.getView());
		}

		// Called last, so every row is already a child of the layout when the pre-draw pass runs.
		ItemStoreActivity.animateChildrenIn(contentLayout, 200);
	}


	protected void showPhotoDialog() {
		UserPrefs prefs = UserPrefs.getInstance();
		// While photo sending is still active, only its end time is shown and no new purchase is
		// offered.
		if (prefs.isPhotoEnabled()) {
			Toaster.showDialog(null, getString(R.string.photo_already_have, DateUtils.formatDateTime(this, prefs.getPhotoEnabledUntil(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE)), null);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.item_send_photo);
			StoreItemAdapter storeAdapter = new StoreItemAdapter(this);
			storeAdapter.addItem("photo_24h", -4, getString(R.string.one_day));
			storeAdapter.addItem("photo_7d", -5, getString(R.string.seven_day));
			storeAdapter.addItem("photo_30d", -6, getString(R.string.one_month));
			final StoreItemAdapter adapter = storeAdapter;

			// Passing -1 starts with no option checked; the adapter keeps track of the selection,
			// so the purchase button sends whatever was tapped last. If nothing was tapped,
			// purchaseItem ignores the call.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					adapter.setSelectedPosition(which);
					adapter.notifyDataSetChanged();
				}
			});
			builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					purchaseItem(adapter.getSelectedItem());
				}
			});
			builder.setNegativeButton(R.string.close, null);
			builder.show();
		}
	}

	/**
	 * Reached only from the row that onCreate adds for "ko" users, and it offers the four
	 * same_area keys priced in itemDurations.
	 */
	protected void showSameAreaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("같은 지역 추가");
		StoreItemAdapter storeAdapter = new StoreItemAdapter(this);
		storeAdapter.addItem("same_area_5_3d", -11, "하루 5개 추가 (3일)");
		storeAdapter.addItem("same_area_5_30d", -12, "하루 5개 추가 (30일)");
		storeAdapter.addItem("same_area_50_3d", -13, "하루 50개 추가 (3일)");
		storeAdapter.addItem("same_area_50_30d", -14, "하루 50개 추가 (30일)");
		final StoreItemAdapter adapter = storeAdapter;

		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.setSelectedPosition(which);
				adapter.notifyDataSetChanged();
			}
		});
		builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				purchaseItem(adapter.getSelectedItem());
			}
		});
		builder.setNegativeButton(R.string.close, null);
		builder.show();
	}

	protected void showBottomAdDialog() {
		// Checked again here because the row's click listener stays attached after onCreate.
		if (UserPrefs.getInstance().isNoBottomAd()) {
			Toaster.showDialog(null, "You have already purchased this item.", null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.item_remove_bottom_ad);
		StoreItemAdapter storeAdapter = new StoreItemAdapter(this);
		storeAdapter.addItem("bottom_ad_30d", -7, getString(R.string.one_month));
		storeAdapter.addItem("bottom_ad_forever", -8, getString(R.string.unlimited));
		final StoreItemAdapter adapter = storeAdapter;

		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.setSelectedPosition(which);
				adapter.notifyDataSetChanged();
			}
		});
		builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				purchaseItem(adapter.getSelectedItem());
			}
		});
		builder.setNegativeButton(R.string.close, null);
		builder.show();
	}

	/**
	 * Offers a single option, so the user still has to tap it before the purchase button has
	 * anything to send.
	 */
	private void showMannerResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("만남성향 초기화");
		StoreItemAdapter storeAdapter = new StoreItemAdapter(this);
		storeAdapter.addItem("reset_manner_factor", -17, "초기화");
		final StoreItemAdapter adapter = storeAdapter;

		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.setSelectedPosition(which);
				adapter.notifyDataSetChanged();
			}
		});
		builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				purchaseItem(adapter.getSelectedItem());
			}
		});
		builder.setNegativeButton(R.string.close, null);
		builder.show();
	}


	@Override
	protected void onDestroy() {
		// Takes the ad view down before the activity is torn down.
		adBanner.removeAdView();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, so coming back from the pearl store shows the new balance and
		// prices.
		loadItemStoreInfo();
	}

	private void loadItemStoreInfo() {
		FuncRequest request = new FuncRequest("item_store_info");
		request.execute(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				handleInfo(json);
			}

			public void handleInfo(JSONObject json) {
				// Any result other than "ok" is treated like a network error and shows the
				// loading-failed text.
				if ("ok".equals(json.optString("result"))) {
					JSONObject user1 = json.optJSONObject("user");
					perlCount = user1.optInt("perl");

					UserPrefs.getInstance().setUserId(user1.optLong("_id"));
					// Expiry fields are epoch milliseconds; optLong gives 0 when a field is
					// missing, which counts as already expired.
					long photoEnabledUntil = user1.optLong("photo_enabled");
					UserPrefs.getInstance().setPhotoEnabledUntil(photoEnabledUntil);
					long blockedUntil = user1.optLong("blocked_time");
					GlobalApplication.setMuteUntil(blockedUntil);
					JSONObject profile = json.optJSONObject("profile");
					if (profile != null) {
						long noBottomAd = profile.optLong("no_bottom_ad");
						UserPrefs.getInstance().setNoBottomAd(noBottomAd);

						long same_area_5 = profile.optLong("same_area_5");
						long same_area_50 = profile.optLong("same_area_50");
						// Holds one line per same-area add-on still active. If both timestamps lie
						// in the future the two lines are joined by a newline; if neither does the
						// row keeps its empty, hidden description.
						String descSub = "";
						// A new formatter is made per response, so nothing is shared between
						// threads; it uses the device's default time zone.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy년 M월 d일");
						if (same_area_5 > System.currentTimeMillis()) {
							descSub += "5개 추가: " + formatter.format(new Date(same_area_5)) + "까지";
						}
						if (same_area_50 > System.currentTimeMillis()) {
							if (descSub.length() > 0) {
								descSub += "\n";
							}
							descSub += "50개 추가: " + formatter.format(new Date(same_area_50)) + "까지";
						}
						if (descSub.length() > 0 && sameAreaItem != null) {
							sameAreaItem.descriptionView.setVisibility(View.VISIBLE);
							sameAreaItem.descriptionView.setText(descSub);
						}

						// Runs only for Korean users with an active photo feature, and it replaces
						// the description text that was set in onCreate.
						if (UserPrefs.getInstance().getUser().isKorean() && photoEnabledUntil > System.currentTimeMillis()
								&& photoItem != null) {
							SimpleDateFormat exprireText = new SimpleDateFormat("yyyy년 M월 d일 h시 m분");
							photoItem.descriptionView.setText(exprireText.format(new Date(photoEnabledUntil)) + "까지");
						}
					}
					// Uses a plural resource, so the wording follows perlCount, for example one
					// pearl versus several.
					perlText.setText(getResources().getQuantityString(R.plurals.have_pearl, perlCount, perlCount));

					// Without an items object the default or previously loaded prices stay as they
					// are.
					final JSONObject durations = json.optJSONObject("items");
					if (durations == null) {
						return;
					}
					for (Map.Entry<String, Integer> item : itemDurations.entrySet()) {
						// Only positive server values replace an entry; a missing key gives -1 and
						// a zero or negative value is skipped. Keys the server sends that are not
						// in the map are never added.
						int dur = durations.optInt(item.getKey(), -1);
						if (dur > 0) {
							item.setValue(dur);
						}
					}
				} else {
					perlText.setText(R.string.loading_failed);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				perlText.setText(R.string.loading_failed);
			}
		});
	}

	private void purchaseItem(final StoreItem item) {
		// Returns silently when the dialog closed with no option chosen.
		if (item == null || item.name == null) return;
		// An item with no price entry, or with a price of 0, cannot be bought here.
		if (itemDurations.get(item.name) == null || itemDurations.get(item.name) == 0) return;
		final int pearls = itemDurations.get(item.name);
		Analytics.getInstance(GlobalApplication.appContext).trackPage("/item_store/" + item.pearls);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title is chosen by key prefix: "photo_7d" becomes the send-photo name, " - " and the
		// option title; "bottom_ad_30d" uses the remove-ad name; any other key uses the option
		// title alone.
		String title = item.name.startsWith("photo") ? getString(R.string.item_send_photo) + " - " + item.title :
				(item.name.startsWith("bottom_ad") ? getString(R.string.item_remove_bottom_ad) + " - " + item.title : item.title);
		builder.setTitle(title);
		builder.setMessage(
				getString(R.string.buy_item_with_pearls, title, pearls)
		);
		// The buy request is sent only after this second confirmation; cancel just closes the
		// dialog.
		builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Analytics.getInstance(GlobalApplication.appContext).trackPage("/item_store/" + item.pearls + "/buy");
				BuyItemRequest req = new BuyItemRequest(item.name);
				req.execute(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject o) {
						handlePurchase(o);
					}

					public void handlePurchase(JSONObject json) {
						// refresh user info
						loadItemStoreInfo();
						String result = json.optString("result");
						if ("ok".equals(result)) {
							Toaster.showDialog(null, ItemStoreActivity.this.getString(R.string.item_buy_ok), null);
						} else if ("need perl".equals(result)) {
							Toaster.showDialog(ItemStoreActivity.this, getString(android.R.string.dialog_alert_title), getString(R.string.not_enough_pearl_go_to_shop), getString(R.string.purchase_pearl), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getApplicationContext(), PearlGStoreActivity.class);
									startActivity(intent);
								}
							}, getString(R.string.close), null);
						} else {
							Toaster.showDialog(getString(android.R.string.dialog_alert_title),
									getString(R.string.buy_failed) + " code: " + result, null);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Reached on transport failure; the store info is not reloaded on this
						// path.
						Toaster.showDialog(getString(android.R.string.dialog_alert_title),
								getString(R.string.buy_failed_no_connection), null);
					}
				});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}


	@Override
	protected String getScreenPath() {
		return "/item_store";
	}


	/**
	 * Wraps one inflated store row. The fields are set after the superclass constructor has run,
	 * so findView already sees the inflated layout.
	 */
	private static class StoreItemView extends BaseViewHolder {

		ImageView iconView = (ImageView) findView(R.id.icon);
		TextView titleView = (TextView) findView(R.id.title);
		TextView descriptionView = (TextView) findView(R.id.description);


		protected StoreItemView(Context context) {
			super(context, R.layout.item_store_item);
		}


		void setItem(int icon, String title, String desc) {
			iconView.setImageResource(icon);
			titleView.setText(title);
			// A null or empty description hides the text view, so the row shows only its icon and
			// title.
			if (TextUtils.isEmpty(desc)) {
				descriptionView.setVisibility(View.GONE);
			} else {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(desc);
			}
		}

		void setClickAction(View.OnClickListener action) {
			// The click goes on the wrapper view, so the whole row responds, not just the icon or
			// title.
			findView(R.id.wrapper).setOnClickListener(action);
		}

	}

}
