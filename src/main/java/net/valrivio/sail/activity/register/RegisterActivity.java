/*
 * Runs the sign-up screen. It collects an email, a gender, a birth year and either an area or a
 * language, then registers the user. The email comes from Facebook intent extras, the Android
 * account chooser (API 26 and up) or Google Sign-In, and the last two return their results through
 * onActivityResult. Each picked value is kept in its TextView's tag while the text shows the
 * label, and the register listener copies the tags into the stored User. Before sending, a
 * background thread scans the installed packages and then either opens RegisterWithPearlActivity
 * or calls registerUser, whose response picks the next screen; progressDialog is shared by these
 * paths.
 */
package net.valrivio.sail.activity.register;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.igaworks.adbrix.IgawAdbrix;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.valrivio.sail.R;
import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.ToolbarActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.ui.NoticeDialog;

import org.json.JSONObject;

public class RegisterActivity extends ToolbarActivity implements View.OnClickListener {

	private View emailLayout;
	private TextView emailText;
	private View yearLayout;
	private View areaLayout;
	private View languageLayout;
	private TextView yearText;
	private TextView areaText;
	private TextView languageText;
	private CheckedTextView manCheck;
	private CheckedTextView womanCheck;

	private GoogleSignInClient googleSignInClient;

	/**
	 * Shown on the UI thread by the register listener, then dismissed and nulled by whichever of
	 * startPearlRegister, handleRegisterResponse or handleRegisterError runs, so each of them
	 * checks for null first.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Sixty labels for 1950 to 2009; the static block prefixes both ends, giving "before 1950" and
	 * "after 2009", which the register listener cuts back to the last word before parsing.
	 */
	static String[] birthYears = new String[60];

	static {
		for (int i=0; i<birthYears.length; i++) {
			birthYears[i] = "" + (i+1950);
		}
		birthYears[0] = "before " + birthYears[0];
		birthYears[birthYears.length-1] = "after " + birthYears[birthYears.length -1];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		emailLayout = findViewById(R.id.email_layout);
		emailText = (TextView) findViewById(R.id.email_text);

		googleSignInClient = GoogleSignIn.getClient(
				this,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());

		// Starts with an empty email so the register listener's empty check refuses to continue
		// until one of the sources fills the tag.
		setEmail("");
		Intent intent = getIntent();
		String facebookId = intent.getStringExtra("facebook_id");
		// Facebook sign-up: the email defaults to the id plus @facebook.com and can only be
		// swapped for the facebook_email extra when one is given; otherwise the row does nothing
		// when tapped.
		if (facebookId != null) {
			// facebook
			String defaultFacebookEmail = facebookId + "@facebook.com";
			setEmail(defaultFacebookEmail);
			((TextView)findViewById(R.id.email_title)).setText(R.string.facebook_email);

			String facebookEmail = intent.getStringExtra("facebook_email");
			if (facebookEmail == null) {
				emailLayout.setOnClickListener(null);
			} else {
				emailLayout.setOnClickListener(view -> showFacebookAccountChooser(defaultFacebookEmail, facebookEmail, view));
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			chooseGoogleAccount();
		} else {
			startGoogleSignIn();
		}

		yearLayout = findViewById(R.id.year_layout);
		areaLayout = findViewById(R.id.area_layout);
		languageLayout = findViewById(R.id.language_layout);

		yearLayout.setOnClickListener(this);
		areaLayout.setOnClickListener(this);
		languageLayout.setOnClickListener(this);

		manCheck = (CheckedTextView) findViewById(R.id.man_check);
		womanCheck = (CheckedTextView) findViewById(R.id.woman_check);

		// A gender from Facebook is applied and locked by removing the click listeners; otherwise
		// onClick keeps the two checks mutually exclusive.
		if (intent.hasExtra("facebook_is_man")) {
			boolean isMan = intent.getBooleanExtra("facebook_is_man", false);
			manCheck.setChecked(isMan);
			womanCheck.setChecked(!isMan);

			manCheck.setOnClickListener(null);
			womanCheck.setOnClickListener(null);
		} else {
			manCheck.setOnClickListener(this);
			womanCheck.setOnClickListener(this);
		}

		languageText = (TextView) findViewById(R.id.language_text);
		// Default tags apply when the user never opens a picker; the locale block below may
		// replace the language tag.
		languageText.setTag("ko");

		yearText = (TextView) findViewById(R.id.year_text);
		// A Facebook birth year is shown and locked behind a notice; its tag must still parse as
		// an int, after its last space if it has one, when registering.
		if (intent.hasExtra("facebook_birth")) {
			String birth = intent.getStringExtra("facebook_birth");
			yearText.setText(birth);
			yearText.setTag(birth);

			yearLayout.setOnClickListener(v -> showUnchangeableNotice(v));
		} else {
			yearText.setTag("1990");
		}

		areaText = (TextView) findViewById(R.id.area_text);
		// Placeholder tag meaning no area was picked; the register listener skips user.area while
		// this is still the tag.
		areaText.setTag("미설정");

		Button registerButton = findViewById(R.id.register);
		registerButton.setOnClickListener(registerClickListener);

		// Korean locales (ko or ko_KR) show only the area picker and keep "ko"; Japanese locales
		// hide both and use "ja"; all others show the language picker with "en" as the default.
		Locale locale = getResources().getConfiguration().locale;
		if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
			languageLayout.setVisibility(View.GONE);
			areaLayout.setVisibility(View.VISIBLE);
		} else {
			if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
				languageLayout.setVisibility(View.GONE);
				languageText.setTag("ja");
				areaLayout.setVisibility(View.GONE);
			} else {
				languageLayout.setVisibility(View.VISIBLE);
				languageText.setTag("en");
				areaLayout.setVisibility(View.GONE);
			}
		}

		IgawAdbrix.firstTimeExperience("register_page");

		NoticeDialog.showIfNew(this);
	}

	private void showFacebookAccountChooser(String defaultFacebookEmail, String facebookEmail, View view) {
		String[] choices = new String[]{defaultFacebookEmail, facebookEmail};

		showChoiceDialog(R.string.facebook_email, choices, choices, emailText);
	}

	private static void showUnchangeableNotice(View view) {
		Toaster.showDialog(null,
				"페이스북에 설정된 태어난해는 변경할 수 없습니다.",
				null);
	}

	private final OnClickListener registerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a gender, the dialog asks for one, and its confirm button calls this
			// listener again.
			if (!manCheck.isChecked() && !womanCheck.isChecked()) {
				showGenderDialog();
				return;
			}

			User user = UserPrefs.getInstance().getUser();

			final String email = emailText.getTag().toString();
			if (TextUtils.isEmpty(email)) {
				Toaster.show("이메일 계정을 설정해주세요");
				return;
			}

			boolean is_man = manCheck.isChecked();
			// Strips a "before " or "after " prefix: "before 1950" splits into ["before", "1950"]
			// and parses as 1950.
			String yearString = yearText.getTag().toString();
			if (yearString.contains(" ")) {
				String[] temp = yearString.split(" ");
				yearString = temp[temp.length -1];
			}
			int year = Integer.parseInt(yearString);

			user.email = email;
			user.is_man = is_man;
			user.year = year;
			user.locale = languageText.getTag().toString();

			// The area is copied only when its row is visible (Korean locales) and a real choice
			// was made.
			if (areaLayout.getVisibility() != View.GONE && !"미설정".equals(areaText.getTag())) {
				user.area = areaText.getTag().toString();
			}

			progressDialog = ProgressDialog.show(RegisterActivity.this, "", "Loading. Please wait...", true);
			// Listing the installed packages runs off the UI thread; the chosen path is then
			// posted back with runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					List<ApplicationInfo> list = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
					boolean needPearl = false;
					// Fewer than two packages, or a null list, is treated the same as finding
					// either named package: the user is sent to RegisterWithPearlActivity with the
					// email, year and gender, and this screen closes.
					if (list != null && list.size() >= 2) {
						for (ApplicationInfo applicationInfo : list) {
							Logger2.log("ApplicationInfo:" + applicationInfo.packageName);
							if ("biz.bokhorst.xprivacy".equals(applicationInfo.packageName) || "de.robv.android.xposed.installer".equals(applicationInfo.packageName)) {
								needPearl = true;
								break;
							}
						}
					} else {
						Logger2.log("app list:" + (list == null ? 0 : list.size()));
						needPearl = true;
					}

					if (needPearl) {
						runOnUiThread(() -> startPearlRegister(email, year, is_man));
					} else {
						runOnUiThread(() -> runRegisterUser(user));

					}
				}

				private void startPearlRegister(String email, int year, boolean is_man) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					startActivity(RegisterWithPearlActivity.newIntent(email, year, is_man));
					finish();
				}

				private void runRegisterUser(User user) {
					registerUser(user);
				}
			}.start();
		}
	};

	private void onAccountChooserClick(View view) {
		chooseGoogleAccount();
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void chooseGoogleAccount() {
		// Tapping the email row afterwards reopens the chooser.
		emailLayout.setOnClickListener(this::onAccountChooserClick);

		// Only accounts of type com.google are offered; request code 24 routes the result in
		// onActivityResult.
		startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
				new String[]{"com.google"}, null, null, null, null),
				24);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 26 must match startGoogleSignIn and 24 must match chooseGoogleAccount.
		if (requestCode == 26) {
			if (data == null) return;
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
			return;
		}
		if (requestCode == 24) {
			// A cancelled chooser returns no data, which clears the email, so registration stays
			// blocked until an account is chosen.
			if (data != null) {
				Bundle bundle = data.getExtras();
				// authAccount holds the chosen account name, which is used directly as the email.
				final String name = bundle.getString("authAccount");
				final String type = bundle.getString("accountType");

				Logger2.log("Account Name: " + name);
				Logger2.log("Account Type: " + type);
				setEmail(name);
			}
			else {
				setEmail("");
			}
		}
	}

	/**
	 * The text shows the email and the tag holds the value the register listener sends, so both
	 * are set together.
	 */
	private void setEmail(String name) {
		emailText.setText(name);
		emailText.setTag(name);
	}

	/**
	 * A sign-in ApiException is only logged and leaves the email unchanged; any other failure
	 * falls back to the Facebook login screen and closes this one.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			String email = account.getEmail();
			setEmail(email);
		} catch (ApiException e) {
			Logger2.log("ERRPR: " + e.getStatusCode(), e);
		}
		catch (Exception e) {
			Logger2.logException(e);
			openFacebookLogin();
		}
	}

	/**
	 * Returns 0 when nothing matches, so a dialog for an unknown tag preselects its first item;
	 * for example, the tag "1990" in birthYears gives index 40.
	 */
	private int indexOf(Object[] objects, Object o) {
		Logger2.log("findIndex of " + o);
		for (int i=0; i<objects.length; i++) {
			if (objects[i].equals(o)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * items are the labels shown and datas the parallel values stored as tags, so both arrays must
	 * match in length and order, as with the language names and codes.
	 */
	private void showChoiceDialog(int title, String[] items, Object[] datas, TextView textView) {

		final int selectedIndex = indexOf(datas, textView.getTag());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setSingleChoiceItems(items, selectedIndex, (dialog, which) -> selectChoice(textView, items, datas, dialog, which))
				.create()
				.show();
	}

	private static void selectChoice(TextView textView, String[] items, Object[] datas, DialogInterface dialog, int which) {
		textView.setText(items[which]);
		textView.setTag(datas[which]);
		dialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.man_check:
				manCheck.setChecked(true);
				womanCheck.setChecked(false);
				break;
			case R.id.woman_check:
				manCheck.setChecked(false);
				womanCheck.setChecked(true);
				break;
			case R.id.year_layout:
				showChoiceDialog(R.string.birth_year, birthYears, birthYears, yearText);
				break;
			case R.id.area_layout:
				showChoiceDialog(R.string.area, AdNetworks.areas, AdNetworks.areas, areaText);
				break;
			case R.id.language_layout:
				showChoiceDialog(R.string.language, AdNetworks.languageNames, AdNetworks.languageCodes, languageText);
				break;
			default:
				break;
		}
	}

	private void onSignInClick(View view) {
		startGoogleSignIn();
	}

	/**
	 * A cached Google account is signed out first and this method runs again from the completion
	 * callback, so the sign-in intent is launched only after the cached account is cleared.
	 */
	private void startGoogleSignIn() {
		emailLayout.setOnClickListener(this::onSignInClick);

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account != null) {
			googleSignInClient.signOut()
					.addOnCompleteListener(this, this::onSignOutComplete);

		} else {
			Intent signInIntent = googleSignInClient.getSignInIntent();
			startActivityForResult(signInIntent, 26);
		}
	}

	private void onSignOutComplete(Task<Void> task) {
		startGoogleSignIn();
	}

	/**
	 * Choice 0 is woman and 1 is man; the start button is disabled when the dialog shows and
	 * enabled by the first choice, so confirming follows a gender pick.
	 */
	private void showGenderDialog() {
		AtomicInteger selectedIndex = new AtomicInteger(-1);
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.select_your_gender);
		alertDialog.setSingleChoiceItems(new String[]{
				getString(R.string.woman),
				getString(R.string.man),
		}, -1, (dialog, which) -> onGenderSelected(selectedIndex, dialog, which));


		alertDialog.setPositiveButton(R.string.start, (dialog, which) -> onGenderConfirmed(dialog, which));
		alertDialog.setNegativeButton(R.string.close, null);

		AlertDialog dialog =  alertDialog.create();
		dialog.setOnShowListener(dialog1 -> disablePositiveButton(dialog1));
		dialog.show();
	}

	private void onGenderSelected(AtomicInteger selectedIndex, DialogInterface dialog, int which) {
		selectedIndex.set(which);

		if (which == 0) {
			// Reuses onClick with the check views so the same mutually exclusive update applies.
			onClick(womanCheck);
		} else if (which == 1) {
			onClick(manCheck);
		}

		((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	private void onGenderConfirmed(DialogInterface dialog, int which) {

		// Reruns the whole register flow; that listener ignores its view argument, so null is
		// passed.
		registerClickListener.onClick(null);
	}

	private static void disablePositiveButton(DialogInterface dialog1) {
		((AlertDialog)dialog1).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	private void openFacebookLogin() {
		startActivity(new Intent(this, FacebookActivity.class));
		finish();
	}

	private void registerUser(final User user) {
		ApiRequest request = new ApiRequest();
		// The request times out after 10 seconds, and either callback dismisses progressDialog.
		request.setTimeoutMs(10_000).execute(response -> handleRegisterResponse(user, response), error -> handleRegisterError(error));
	}

	private void handleRegisterResponse(final User user, JSONObject response) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// A missing result yields null, so both "ok" and "quit" fail and the reason field is
		// checked next.
		String result = response.optString("result", null);

		// The edited User is saved only on "ok"; MainActivity is then opened with isFirst set to
		// true and this screen closes.
		if ("ok".equals(result)) {
			IgawAdbrix.firstTimeExperience("register_complete");

			UserPrefs.getInstance().setUser(user);

			// move to MainActivity
			Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
			intent.putExtra("isFirst", true);
			startActivity(intent);
			finish();
		}
		else if ("quit".equals(result)) {
			// A quit reply, like the too-many-accounts reply below, passes the email, year and
			// gender on to its own screen and closes this one.
			Intent intent = new Intent(this, AlreadyQuittedActivity.class);
			intent.putExtra("email", user.email);
			intent.putExtra("year", user.year);
			intent.putExtra("is_man", user.is_man);
			startActivity(intent);
			finish();
		}
		else if ("too many".equals(response.optString("reason"))) {
			Intent intent = new Intent(this, TooManyAccountsActivity.class);
			intent.putExtra("email", user.email);
			intent.putExtra("year", user.year);
			intent.putExtra("is_man", user.is_man);
			startActivity(intent);
			finish();
		}
		else {
			// Any other reply keeps this screen open; the toast shows the raw result, which may be
			// null.
			Toaster.show("error: " + result, Toast.LENGTH_SHORT);
		}
	}

	private void handleRegisterError(VolleyError error) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Network failures also keep the screen open and add the Volley error text to the message.
		Toaster.show(getString(R.string.register_fail) + " " + error, Toast.LENGTH_LONG);
	}

	@Override
	protected String getScreenPath() {
		return "/register";
	}
}
