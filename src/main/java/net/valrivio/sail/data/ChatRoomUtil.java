/*
 * Exports one chat thread to a file on external storage and hands it to a mail app. The two public
 * exporters follow the same steps: check that storage is mounted, show a progress dialog, then do
 * the slow work on a background thread. That work walks the thread's message cursor, skips
 * repeated timestamps, writes either plain-text lines or one JSON document, and then posts a send
 * intent back to the UI thread. sendToEmail prefers a matching mail activity and otherwise shows
 * the system chooser, while isUrlExisting is a separate HTTP HEAD probe.
 */
package net.valrivio.sail.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomUtil {
	/**
	 * 채팅 내용을 텍스트로 이메일로 내보냅니다. 
	 */
	public static void export(final Activity activity, final long thread_id) {

		// Without mounted external storage there is nowhere to write the export, so the user gets
		// a dialog and no dialog or thread is started.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) == false) {
			Toaster.showDialog(
					activity.getString(R.string.export),
					"To export, we need the writeable external storage.", null);
			return;
		}

		// The dialog is shown on the calling thread, and the worker's finally block dismisses it
		// on every path, including failures.
		final ProgressDialog loading = ProgressDialog.show(activity, activity.getString(R.string.export),
				activity.getString(R.string.loading));

		new Thread() {
			@Override
			public void run() {

				// The file goes in the app's own files folder on external storage, and the folder
				// is created on first use.
				File sailDrDir = Environment.getExternalStorageDirectory();
				// sail 폴더 확인
				File sailDir = new File(
						sailDrDir,
						"/Android/data/" + activity.getPackageName() + "/files/");
				if (!sailDir.exists()) {
					sailDir.mkdirs();
				}

				// A millisecond timestamp gives each export its own name, and false on the next
				// stream opens the file for overwrite rather than append.
				String fileName = "sail" + System.currentTimeMillis() + ".txt";

				FileOutputStream stream = null;
				Cursor c = null;

				try {

					StringBuilder sb = new StringBuilder();

					File file = new File(sailDir, //
							fileName);

					stream = new FileOutputStream(file, false);

					c = MessageDatabase.getMessageListCursor(thread_id);

					if (c.moveToFirst()) {

						long lastCreationTime = 0;

						// A do/while is used because moveToFirst has already placed the cursor on
						// the first row.
						do {
							Message m = Database.MessageDB.getMessage(c);

							// 중복 메시지는 피해간다
							if (m.creation_time > 0) {
								// Only consecutive rows are compared, and a zero time never counts
								// as a repeat; for times 100, 100, 0, 0 the second 100 is skipped
								// and both zeros are written. In a do/while, continue still runs
								// moveToNext.
								if (lastCreationTime == m.creation_time)
									continue;
							}

							lastCreationTime = m.creation_time;

							sb.append('[');

							sb.append(DateUtils.formatDateTime(activity,
									m.creation_time, DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_12HOUR
											| DateUtils.FORMAT_CAP_AMPM));

							sb.append(']');

							// A writer id of -1 is labelled A and every other id B, so each line
							// reads like "[date time] A: text".
							if (m.writer_id == -1) {
								sb.append(" A: ");
							} else {
								sb.append(" B: ");
							}

							// Text that starts with "{" is tried as JSON; an object with a "url"
							// key becomes a photo marker, and text that fails to parse is written
							// as-is.
							if (m.message != null && m.message.startsWith("{")) {
								try {
									JSONObject json = new JSONObject(m.message);

									if (json.has("url")) {
										sb.append("[[ Photo ]]");
									}
								} catch (Exception e) {
									sb.append(m.message);
								}
							} else {
								sb.append(m.message);
							}

							sb.append('\n');

							// write string
							stream.write(sb.toString().getBytes("UTF-8"));
							sb.delete(0, sb.length());

						} while (c.moveToNext());
					}

					stream.flush();

					// The intent attaches the file as a file URI and declares a mail MIME type, so
					// only mail-capable apps should match it.
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent.setType("message/rfc822; charset=\"UTF8\"");
					intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_full_name));
					intent.putExtra(Intent.EXTRA_TEXT,
							activity.getString(R.string.export_body, fileName));

					// Starting the activity is posted to the UI thread, because this code runs on
					// the worker thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sendToEmail(activity, intent);
						}
					});

				} catch (Exception e) {
					
					// On any failure the error is only logged: no mail intent is sent, and a
					// partly written file may stay on disk.
					Logger2.logError(e);
					
				} finally {
					
					loading.dismiss();
					
					// The stream and the cursor are closed only if they were opened, and a failure
					// while closing the stream is ignored.
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
						}
					}
					if (c != null) c.close();
				}
			}
		}.start();
	}

	/**
	 * Same steps as export, but the whole thread is collected into one JSON object {"thread": ...,
	 * "list": [...]} and written in a single call.
	 */
	public static void exportJson(final Activity activity, final long thread_id) {

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) == false) {
			Toaster.showDialog(
					activity.getString(R.string.export),
					"To export, we need the writeable external storage.", null);
			return;
		}

		final ProgressDialog loading = ProgressDialog.show(activity,
				"내보내기 (debug)", "로딩중..");

		new Thread() {
			@Override
			public void run() {

				File sailDrDir = Environment.getExternalStorageDirectory();
				// sail 폴더 확인
				File sailDir = new File(
						sailDrDir,
						"/Android/data/" + activity.getPackageName() + "/files/");
				if (!sailDir.exists()) {
					sailDir.mkdirs();
				}

				String fileName = "sail" + System.currentTimeMillis() + ".txt";

				FileOutputStream stream = null;
				Cursor c = null;

				try {
					File file = new File(sailDir, //
							fileName);

					stream = new FileOutputStream(file, false);

					c = MessageDatabase.getMessageListCursor(thread_id);

					JSONObject root = new JSONObject();

					// The thread record is taken from its own lookup, separate from the message
					// cursor.
					root.put("thread",
							JsonUtils.toJson(
									MessageDatabase.getMessageThread(thread_id)));

					JSONArray array = new JSONArray();

					if (c.moveToFirst()) {

						long lastCreationTime = 0;

						do {
							Message m = Database.MessageDB.getMessage(c);

							// 중복 메시지는 피해간다
							if (m.creation_time > 0) {
								// The same rule as in the text export applies: only back-to-back
								// repeats of a positive creation time are dropped.
								if (lastCreationTime == m.creation_time)
									continue;
							}

							lastCreationTime = m.creation_time;

							array.put(JsonUtils.toJson(m));

						} while (c.moveToNext());
					}

					root.put("list", array);

					// Nothing is written until the whole array has been built, so the full export
					// is held in memory first.
					stream.write(root.toString().getBytes("UTF-8"));

					stream.flush();

					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822; charset=\"UTF8\"");

					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

					intent.putExtra(Intent.EXTRA_SUBJECT,
							activity.getString(R.string.app_full_name));
					intent.putExtra(Intent.EXTRA_TEXT,
							activity.getString(R.string.export_body, fileName));

					// Unlike the text export, this one fills in a fixed recipient address.
					intent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "feedback@app.example" });

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sendToEmail(activity, intent);
						}
					});

				} catch (Exception e) {
					Logger2.logError(e);
				} finally {
					
					loading.dismiss();

					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
						}
					}
					if (c != null) c.close();
				}
			}
		}.start();
	}

	/**
	 * Picks the first resolved activity whose package name ends in ".gm" or whose class name
	 * contains "gmail", and sends the intent to it directly.
	 */
	private static void sendToEmail(Activity activity, Intent intent) {

		ResolveInfo gmail = null;

		try {
			List<ResolveInfo> el = GlobalApplication.appContext
					.getPackageManager().queryIntentActivities(intent, 0);

			for (ResolveInfo ri : el) {
				if (ri.activityInfo.packageName.endsWith(".gm")
						|| ri.activityInfo.name.toLowerCase(Locale.US)
								.contains("gmail")) {
					gmail = ri;
					break;
				}
			}
		} catch (Exception e) {
			gmail = null;
		}

		if (gmail != null) {
			intent.setClassName(gmail.activityInfo.packageName,
					gmail.activityInfo.name);
			activity.startActivity(intent);
			return;
		}

		// With no match, the user picks the target app from a chooser titled with the export
		// string.
		Intent chooser = Intent.createChooser(intent, activity.getString(R.string.export));
		activity.startActivity(chooser);
	}
	
	/**
	 * Uses a "sailing" folder at the root of external storage, rather than the app folder that the
	 * exporters use.
	 */
	private static File getSailDir() {
		File f = new File(Environment.getExternalStorageDirectory(), "sailing");
		if(!f.exists()){
			if(f.mkdirs()){
				Logger2.log("디렉토리 생성됨");
			}
		}
		return f;
	}
	
	/**
	 * Sends a HEAD request, so no body is downloaded, and returns true only for status 200; null
	 * or empty input, any other status and any exception all give false.
	 */
	public static boolean isUrlExisting(String url){
		if(TextUtils.isEmpty(url)) return false;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
	        con.setRequestMethod("HEAD");
	        con.connect();
	        return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
		} finally {
			// The connection is closed on every path, including the early return on success.
			if (con != null) con.disconnect();
		}
		return false;
		
	}
}
