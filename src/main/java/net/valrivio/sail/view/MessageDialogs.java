/*
 * Builds the dialogs behind message actions. These cover a pearl-balance check before a paid
 * action, a long-press copy and translate menu, a delete-or-pass confirmation with an optional
 * passcode and an optional delete reason, and a report flow that may first save a spam word and
 * then asks for a reason. Translation runs in an AsyncTask that calls an HTTP endpoint off the
 * main thread, stores the result on the message and refreshes the list adapter. Deletion and pass
 * paths report back through MessageActionListener.onComplete. The report flow instead hands off to
 * ThreadDeleter with its own listener. The chosen report reason moves between two click handlers
 * through the static selectedReportIndex.
 */
package net.valrivio.sail.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.PearlGStoreActivity;
import net.valrivio.sail.config.SpamWordPrefs;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.ApiServers;
import net.valrivio.sail.request.DeleteThreadRequest;
import net.valrivio.sail.request.MyInfoRequest;
import net.valrivio.sail.request.PassRequest;
import net.valrivio.sail.request.ThreadDeleter;

import org.json.JSONObject;

public class MessageDialogs {

	// 펄지 부족 다이얼로그
	private static void showPearlDialog(final Activity activity, String title, int requirePerl, int perl, String msg,
			android.content.DialogInterface.OnClickListener okClickListener) {
		// The positive button depends on the balance. If requirePerl is 30 and perl is 10, it
		// opens the pearl store instead of running okClickListener; when the balance covers the
		// cost, OK runs okClickListener. Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title).setCancelable(true);
		StringBuilder message = new StringBuilder();
		message.append(activity.getString(R.string.current_pearl_required_pearl, perl, requirePerl));
		message.append("\n\n");
		message.append(msg);

		if (requirePerl > perl) {
			message.append("\n\n");
			message.append(activity.getString(R.string.not_enough_pearl_go_to_shop2));
			builder.setPositiveButton(R.string.purchase_pearl, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, PearlGStoreActivity.class);
					activity.startActivity(intent);
				}
			});
		} else {
			builder.setPositiveButton(android.R.string.ok, okClickListener);
		}
		builder.setMessage(message.toString());
		builder.setNegativeButton(android.R.string.cancel, null);
		// Any exception thrown while showing is ignored, so the dialog just does not appear.
		try {
			builder.create().show();
		} catch (Exception e) {
		}
	}

	public static void checkPearlsThenRun(final Activity activity, final String title, String protocol, final String msg,
			final android.content.DialogInterface.OnClickListener okClickListener) {
		// The spinner is cancelable, so the user may have closed it before the reply arrives. Both
		// callbacks check isShowing before dismissing.
		final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, true);
		new MyInfoRequest(protocol).execute(new Response.Listener() {
			public void onResponse(Object arg0) {
				handleResponse((JSONObject) arg0);
			}

			public void handleResponse(JSONObject jsonObject) {
				if (progress.isShowing()) {
					progress.dismiss();
				}

				String result = jsonObject.optString("result");
				// optString returns an empty string for a missing key, so a reply without "result"
				// is also treated as a failure.
				if (!"ok".equals(result)) {
					Toaster.show(activity.getString(R.string.loading_failed), Toast.LENGTH_SHORT);
					return;
				}

				JSONObject userObj = jsonObject.optJSONObject("user");
				// optInt gives 0 for a missing key, so a missing balance or cost shows as 0.
				int perl = userObj.optInt("perl");
				int requirePerl = jsonObject.optInt("required_perl");

				MessageDialogs.showPearlDialog(activity, title, requirePerl, perl, msg, okClickListener);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (progress.isShowing()) {
					progress.dismiss();
				}
				Toaster.show(activity.getString(R.string.loading_failed), Toast.LENGTH_SHORT);
			}
		});
	}

	// 메시지 길게 클릭 시 나오는 메뉴
	public static void showMessageMenu(final Context context, final ListAdapter adapter, final Message message) {
		final User user = UserPrefs.getInstance().getUser();

		// Copy is always at position 0. Translate is added at position 1 only when the message has
		// no translation yet and both locales are known and differ. Position 1 is therefore only
		// clickable when translate was offered.
		ArrayList<String> menus = new ArrayList<String>();
		menus.add(context.getString(android.R.string.copy));

		if (message.translated == null && user.locale != null && message.locale != null && !user.locale.equals(message.locale)) {
			menus.add(context.getString(R.string.translate));
		}

		final String myLocale = user.locale;
		final String text = message.message;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.message).setCancelable(true);
		builder.setItems(menus.toArray(new String[] {}), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// 복사
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);

					Toaster.show("[copy] " + text, Toast.LENGTH_SHORT);
				} else if (which == 1) {
					// 번역
					try {
						// The translate option is offered only when both locales are non-null,
						// which requestTranslation relies on when it calls toString on them.
						new TranslateTask(message.message, message.locale, myLocale, adapter, message).execute();
					} catch (Throwable e) {
						Logger2.logError(e);
					}
				}
				dialog.dismiss();
			}
		});

		builder.create().show();

	}

	private static boolean isSingleReceived(ArrayList<Message> messagearr) {
		// True only for a thread of exactly one message whose writer_id is positive. A null list
		// gives false.
		return messagearr != null && messagearr.size() == 1 && messagearr.get(0).writer_id > 0;
	}

	// 패스처리를 해도 되는가
	private static boolean canPassThread(ArrayList<Message> messagearr, MessageThread thread) {
		// Same test as isSingleReceived, plus the thread must exist and its last_type must be
		// TYPE_TIME_TO_REPLY.
		return messagearr != null && messagearr.size() == 1 && messagearr.get(0).writer_id > 0 && thread != null && thread.last_type == MessageThread.TYPE_TIME_TO_REPLY;
	}

	// 설정에서 확인창을 띄우는 경우인가
	private static boolean needsPasscode(ArrayList<Message> messagearr, MessageThread thread) {
		// Requires more than 5 messages, i.e. 6 or more, while canPassThread requires exactly 1.
		// So a thread never gets both the passcode prompt and the pass button.
		return UserPrefs.getInstance().isPopupToDelete() && messagearr != null && messagearr.size() > 5 && thread != null
				&& thread.last_type != MessageThread.TYPE_DELETED;
	}

	// 메시지 삭제처리 - 확인을 함
	public static void confirmDelete(final Activity activity, final Message message, final MessageActionListener listener) {
		final ArrayList<Message> messagearr = MessageDatabase.getMessageList(message.thread_id);
		final MessageThread thread = MessageDatabase.getMessageThread(message.thread_id);

		// With no thread record there is nothing to confirm, so the listener is told the action is
		// done right away.
		if (thread == null) {
			if (listener != null) {
				listener.onComplete(message);
			}
			return;
		}

		if (thread.is_protected) {
			Toaster.showDialog(activity.getString(android.R.string.dialog_alert_title), activity.getString(R.string.delete_protected), null);
			return;
		} else if (thread.last_type == MessageThread.TYPE_WAIT_REPLY && thread.last_time > System.currentTimeMillis() - 60 * 60 * 1000) {
			Toaster.showDialog(activity.getString(android.R.string.dialog_alert_title), activity.getString(R.string.delete_too_early), null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.delete).setCancelable(true);

		// Yields 0 to 9999. %04d pads to four digits, so 42 is shown and compared as "0042".
		int num = (int) (Math.random() * 10000);
		num = num % 10000;

		// 랜덤 4자리코드
		final String passcode = String.format(Locale.US, "%04d", num);

		// Always created, but attached to the dialog only in the passcode branch. Elsewhere its
		// text stays empty and is never checked.
		final EditText passcodeInput = new EditText(activity); // for passcode

		if (needsPasscode(messagearr, thread)) {
			// input passcode
			passcodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
			builder.setMessage(
					activity.getString(R.string.delete_message) + " " + activity.getString(R.string.delete_messages_passcode, passcode))
					.setView(passcodeInput);

		} else if (canPassThread(messagearr, thread)) {
			builder.setMessage(R.string.delete_first_message);
		} else {
			builder.setMessage(R.string.delete_message);
		}

		// 패스(중립) 버튼
		if (canPassThread(messagearr, thread)) {
			// Pass sends a PassRequest, removes the thread locally with deleteThread(thread_id,
			// false, true) and records the event. It then completes without the delete reason
			// step.
			builder.setNeutralButton(R.string.pass, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					new PassRequest(message).execute(null, null);
					Toaster.showToast(R.string.pass_result, Toast.LENGTH_SHORT);
					MessageDatabase.deleteThread(message.thread_id, false, true);
					Analytics.getInstance(activity).track("Message", "Pass", "One - " + message.thread_id, 1);

					if (listener != null) {
						listener.onComplete(message);
					}
				}
			});
		}

		// 삭제 버튼
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// needsPasscode is checked again at click time. A wrong code only shows a toast;
				// the standard button still closes the dialog, so the user must open it again to
				// retry.
				if (needsPasscode(messagearr, thread) && !passcode.equals(passcodeInput.getText().toString())) {
					Toaster.showToast(R.string.delete_passcode_wrong, Toast.LENGTH_SHORT);
				} else {
					// 60 * 10 * 1000 is 600,000 ms past now.
					if (canPassThread(messagearr, thread)) {
						// 이번 패스를 한 시점에서, 10분동안은 패스 처리를 하지 않고 새 메시지 받기
						UserPrefs.getInstance().setSkipNewMessageTime(System.currentTimeMillis() + 60 * 10 * 1000);
					}

					// For Korean users with the ask-reason setting on a thread not already
					// deleted, askDeleteReason performs the deletion and calls the listener
					// itself. Otherwise the thread is deleted here with the one-argument
					// deleteThread.
					if (UserPrefs.getInstance().getUser().isKorean() && UserPrefs.getInstance().isAskDeleteReason()
							&& thread.last_type != MessageThread.TYPE_DELETED) {
						MessageDialogs.askDeleteReason(activity, message, listener);
					} else {
						MessageDatabase.deleteThread(message.thread_id);
						Toaster.showToast(R.string.delete_result, Toast.LENGTH_SHORT);
						Analytics.getInstance(activity).track("Message", "Delete", "One - " + message.thread_id, 1);

						if (listener != null) {
							listener.onComplete(message);
						}
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();
		// Pans the window so the passcode or reason field stays visible above the soft keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.show();
	}

	public static void askDeleteReason(final Activity activity, final Message message, final MessageActionListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.delete).setCancelable(true);
		final EditText reasonInput = new EditText(activity);
		reasonInput.setHint("삭제 이유");

		builder.setMessage("상대방에게 삭제하는 이유를 정중히 적어주시겠어요?").setView(reasonInput);
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The local thread is removed before the server request is sent. The typed reason,
				// possibly empty, goes with DeleteThreadRequest. Cancel leaves the thread
				// untouched.
				MessageDatabase.deleteThread(message.thread_id, false, true);

				// 삭제 서버 호출
				new DeleteThreadRequest(message.thread_id, reasonInput.getText().toString()).execute(null, null);

				Toaster.showToast(R.string.delete_result, Toast.LENGTH_SHORT);
				Analytics.getInstance(activity).track("Message", "Delete", "One - " + message.thread_id, 1);

				if (listener != null) {
					listener.onComplete(message);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.show();
	}

	// 신고 유도 다이얼로그
	public static void showReportDialog(final Activity activity, final Message message, final ThreadDeleter.ThreadActionListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.report).setMessage(R.string.report_message).setCancelable(true);
		builder.setPositiveButton(R.string.report, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 한분에게서 받은 메시지인가
				ArrayList<Message> messagearr = MessageDatabase.getMessageList(message.thread_id);
				// A thread with one received message first offers to save a spam word; any other
				// thread goes straight to the reason list.
				boolean isSingle = isSingleReceived(messagearr);
				if (isSingle) {
					showSpamSettingDialog(activity, message, listener);
				} else {
					showReportReasons(activity, message, listener);
				}

			}
		});
		builder.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	private static void showSpamSettingDialog(final Context context, final Message message, final ThreadDeleter.ThreadActionListener listener) {
		final EditText input = new EditText(context);
		input.setHint(R.string.spam_setting);

		AlertDialog.Builder sbuilder = new AlertDialog.Builder(context);
		sbuilder.setTitle(R.string.spam_setting).setCancelable(true);
		sbuilder.setMessage(context.getString(R.string.spam_in_message) + "\n> " + message.message);
		sbuilder.setView(input);

		// A non-blank, trimmed word is appended to the stored spam list and saved, then an
		// ApiRequest with login is sent. Both OK and skip continue to showReportReasons, so
		// skipping only skips saving the word.
		sbuilder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String word = input.getText().toString().trim();
				if (word.length() > 0) {
					ArrayList<String> words = SpamWordPrefs.getInstance().getWords();
					words.add(word);

					SpamWordPrefs.getInstance().setWords(words);
					new ApiRequest().withLogin().execute(null, null);

					Toaster.show(context.getString(R.string.spam_setting_ok) + " - " + word, Toast.LENGTH_SHORT);
				}
				showReportReasons(context, message, listener);
			}

		});
		sbuilder.setNegativeButton(R.string.skip, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showReportReasons(context, message, listener);
			}

		});

		sbuilder.create().show();
	}

	private static void showReportReasons(final Context context, final Message message, final ThreadDeleter.ThreadActionListener listener) {
		String[] reason = AdNetworks.getReportReasons(context);

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setTitle(R.string.report).setCancelable(true);
		// -1 preselects nothing. Together with disabling the positive button after show(), this
		// forces a choice before Report can be pressed.
		builder.setSingleChoiceItems(reason, -1, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The index is kept in a static field because the positive button's listener gets
				// no selection of its own.
				MessageDialogs.selectedReportIndex = which;
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		builder.setPositiveButton(R.string.report, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Maps list position to report type: 0 gives 3, 1 gives 2, 2 gives 1, and any
				// later position gives 0.
				int type = 0;
				if (MessageDialogs.selectedReportIndex == 0) {
					type = 3;
				} else if (MessageDialogs.selectedReportIndex == 1) {
					type = 2;
				} else if (MessageDialogs.selectedReportIndex == 2) {
					type = 1;
				}

				Analytics.getInstance(GlobalApplication.appContext).track("Message", "Report", "" + message.thread_id, 1);
				// ThreadDeleter carries out the thread removal for this report type and calls the
				// report listener.
				ThreadDeleter deleter = new ThreadDeleter(message.thread_id, type);
				deleter.deleteThread(listener);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		// Disabled only after show(), because getButton does not return the button before the
		// dialog is shown.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * One value shared by every report dialog. It is not reset between dialogs, but Report is
	 * enabled only after a choice in the current dialog, so it holds that choice when read.
	 */
	private static int selectedReportIndex;

	/**
	 * Work runs in doInBackground through requestTranslation, fetchUrl, fetchResponse and
	 * readStream. Any exception there becomes a null result. onPostExecute then passes the result
	 * to onTranslated on the main thread.
	 */
	private static class TranslateTask extends AsyncTask<Void, Void, String> {

		String text;
		String fromLocale;
		String toLocale;
		ListAdapter adapter;
		Message message;

		public TranslateTask(String text, String locale, String myLocale, ListAdapter adapter, Message message) {
			this.text = text;
			this.fromLocale = locale;
			this.toLocale = myLocale;
			this.adapter = adapter;
			this.message = message;
		}

		protected String translateInBackground(Void... params) {
			String translated = null;
			try {
				translated = requestTranslation(text, fromLocale, toLocale);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return translated;
		}

		protected void onTranslated(String translated) {
			// A result is stored on the message and saved to the database. A null result only
			// shows a failure toast.
			if (translated != null && message != null) {
				message.translated = translated;
				MessageDatabase.updateMessage(message);
			} else if (translated == null) {
				Toaster.showToast(R.string.loading_failed, Toast.LENGTH_SHORT);
			}

			// Only CursorAdapter (requery) and ArrayAdapter (notifyDataSetChanged) are refreshed;
			// any other adapter is left as is.
			if (adapter != null && (adapter instanceof CursorAdapter)) {
				try {
					((CursorAdapter) adapter).getCursor().requery();
				} catch (Throwable e) {
				}
			} else if (adapter != null && (adapter instanceof ArrayAdapter)) {
				try {
					((ArrayAdapter) adapter).notifyDataSetChanged();
				} catch (Throwable e) {
				}
			}

		}

		private static String requestTranslation(final String textToTranslate, final String fromLangId, final String toLangId)
				throws Exception {
			// create the URL for the API call
			String apiKey = "YOUR_MS_TRANSLATOR_APP_ID";
			// Each value is URL-encoded as UTF-8, so text containing spaces, & or = reaches the
			// server as one parameter.
			final String params = "appId=" + URLEncoder.encode(apiKey, "UTF-8") + "&from=" + URLEncoder.encode(fromLangId.toString(), "UTF-8")
					+ "&to=" + URLEncoder.encode(toLangId.toString(), "UTF-8") + "&text=" + URLEncoder.encode(textToTranslate, "UTF-8");

			// The base host is passed through ApiServers.server before the translate path and
			// query are appended.
			final URL url = new URL(ApiServers.server("http://api.microsofttranslator.com") + "/V2/Ajax.svc/Translate?" + params);

			return fetchUrl(url);
		}

		protected static String fetchUrl(final URL pUrl) throws Exception {
			try {
				return fetchResponse(pUrl);
			} catch (Exception e) {
				// Any failure is rethrown with a prefixed message and the original exception kept
				// as its cause.
				throw new Exception("[microsoft-translator-api] Error retrieving translation : " + e.getMessage(), e);
			}
		}

		private static String fetchResponse(final URL pUrl) throws Exception {
			HttpURLConnection urlConnection = (HttpURLConnection) pUrl.openConnection();
			urlConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestMethod("GET");
			try {
				// The status is read first and the body second. A non-200 status becomes an
				// exception carrying the body. The finally block disconnects on every path.
				final int responsCode = urlConnection.getResponseCode();
				final String rawResponse = readStream(urlConnection.getInputStream());
				if (responsCode != 200)
					throw new Exception("Error from Microsoft Translator API: " + rawResponse);
				return rawResponse;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		private static String readStream(final InputStream pIs) throws Exception {
			// A null stream yields an empty string. Lines are joined with no separator, so a
			// multi-line body comes back as a single line.
			final StringBuilder sb = new StringBuilder();
			String line;
			if (pIs != null)
				try {
					final BufferedReader reader = new BufferedReader(new InputStreamReader(pIs, "UTF-8"));
					while ((line = reader.readLine()) != null) {
						/*
						 * MS ajax's response seems a string with an ByteOrderMark (BOM) at head. Remove it if found.
						 */
						sb.append(line.replaceAll("\uFEFF", ""));
					}
				} catch (Exception e) {
					throw new Exception("[microsoft-translator-api] Error reading translation stream.", e);
				}
			return sb.toString();
		}

		@Override
		protected String doInBackground(Void... params) {
			return translateInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onTranslated(result);
		}

	}

	// 삭제처리를 완료한 다음 동작
	public static interface MessageActionListener {
		/**
		 * Called after a local delete or pass, or at once when the thread record is missing.
		 */
		public void onComplete(Message message);
	}
}
