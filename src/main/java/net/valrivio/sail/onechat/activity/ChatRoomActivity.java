/*
 * Runs the chat room screen. It loads the newest page of logs on create, on every new intent and
 * on every reconnect event, and pages older logs in on request. It sends text, image and audio
 * messages optimistically, showing them before the server replies, and takes incoming logs from
 * the app event bus. hasMore gates paging, roomId filters incoming events, and deleted swaps the
 * input area for a button that starts a new room. onCreate stores the instance in a static weak
 * reference last, and onDestroy checks it so that only the newest instance closes the shared
 * ChatClient and audio player.
 */
package net.valrivio.sail.onechat.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.activity.ToolbarActivity;
import net.valrivio.sail.activity.gallery.ImagePickerLauncher;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.onechat.ChatClient;
import net.valrivio.sail.onechat.ChatNotifier;
import net.valrivio.sail.onechat.api.GetChatLogRequest;
import net.valrivio.sail.onechat.api.LeaveChatroomRequest;
import net.valrivio.sail.onechat.api.SendChatRequest;
import net.valrivio.sail.onechat.logholder.ChatLogHolder;
import net.valrivio.sail.onechat.logholder.ChatClientConnectedEvent;
import net.valrivio.sail.onechat.model.AudioItem;
import net.valrivio.sail.onechat.model.ChatLog;
import net.valrivio.sail.ui.JsonUtils;

import org.json.JSONObject;

public class ChatRoomActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {
	/**
	 * Holds the most recently created instance. When an older instance is destroyed after a newer
	 * one was created, the check in onDestroy fails and the shared resources stay open.
	 */
	private static WeakReference<ChatRoomActivity> currentInstance;
	private ImageView imageView;
	private View imageWrapper;
	/**
	 * Attachment chosen but not yet sent; null means none. sendMessage takes it and clears it.
	 */
	private File pendingImage;

	private EditText messageInput;
	private ListView chatList;

	private ChatLogAdapter chatAdapter;
	private View loadingView;
	/**
	 * Set from every log response; onChatLogEvent drops events whose room_id differs.
	 */
	private long roomId;
	private ImagePickerLauncher galleryPicker;
	/**
	 * True only while an older page may be requested. It is set false while a request is in
	 * flight, so repeated calls return early. The error handler and the prepend pre-draw listener
	 * set it again.
	 */
	private boolean hasMore;
	private AdBannerView adBanner;
	/**
	 * Written only by applyDeletedState; when true, exitRoom skips its confirmation dialog.
	 */
	private boolean deleted;
	private ImageView mediaSendButton;
	private Button newButton;
	private TextView messageButton;
	/**
	 * True between onResume and onPause; it is static so it can be read without an instance.
	 */
	public static boolean resumed;

	/**
	 * Built on the application context so any caller can use it; CLEAR_TOP removes activities
	 * stacked above an existing chat room.
	 */
	public static Intent newIntent() {
		Intent i = new Intent(GlobalApplication.appContext, ChatRoomActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy; without it the @Subscribe methods never fire.
		GlobalApplication.eventBus.register(this);
		Intent intent = getIntent();

		setTitle("실시간 채팅 (beta)");
		setContentView(R.layout.onechat_chatroom);

		String title = intent.getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}

		((ImageView) findViewById(R.id.iv_background)).setImageResource(R.drawable.home_onechat);

		loadingView = findViewById(R.id.loading);

		chatAdapter = new ChatLogAdapter(this);
		chatList = (ListView) findViewById(android.R.id.list);
		chatList.setAdapter(chatAdapter);
		chatList.setOnItemClickListener(this);
		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Turns on auto-scroll only when the list is empty, everything fits, or the last
				// item is visible. Example: with 50 items, 10 visible and first at 30,
				// 30+10=40≠50, so the user is reading history and new rows must not pull the view
				// down. With first at 40, 40+10=50, so new rows scroll into view.
				if (visibleItemCount != 0 && visibleItemCount != totalItemCount && firstVisibleItem + visibleItemCount != totalItemCount) {
					if (chatList.getTranscriptMode() != ListView.TRANSCRIPT_MODE_DISABLED) {
						chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}
				} else {
					if (chatList.getTranscriptMode() != ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
						chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					}
				}
			}
		});

		messageInput = (EditText) findViewById(R.id.message_write);
		mediaSendButton = (ImageView) findViewById(R.id.media_send);
		mediaSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ChatRoomActivity.this);
				// The first option switches between picking and clearing depending on
				// pendingImage. The second opens the recorder with request code 4, which
				// onActivityResult handles.
				String[] strs = {"사진 첨부하기", "음성 메시지"};
				if (pendingImage != null) {
					strs[0] = "사진 첨부 지우기";
				}

				builder.setItems(strs, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							if (pendingImage != null) {
								pendingImage = null;
								showPendingImage(pendingImage);
							} else {
								galleryPicker.launch();
							}
						} else {
							startActivityForResult(RecordAudioActivity.newIntent(), 4);
						}

					}
				});

				builder.show();
			}
		});

		imageWrapper = findViewById(R.id.image_wrapper);
		imageWrapper.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			public void onClick(View view) {
				// On API 12 and later the wrapper fades for 300 ms. The delayed runnable then
				// restores alpha to 1, so the next image shown is not invisible, and hides the
				// wrapper and drops the bitmap.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					imageWrapper.animate().setDuration(300).alpha(0f);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							imageWrapper.setAlpha(1f);
							imageWrapper.setVisibility(View.GONE);
							imageView.setImageBitmap(null);
						}
					}, 300);
				} else {
					imageWrapper.setVisibility(View.GONE);
					imageView.setImageBitmap(null);
				}

				// Cleared at once rather than after the fade, so a send during the fade goes out
				// without the image.
				pendingImage = null;
			}
		});
		imageView = (ImageView) imageWrapper.findViewById(R.id.image);
		imageWrapper.setVisibility(View.GONE);

		// Picker results arrive through onActivityResult, which calls handleResult and then this
		// listener.
		galleryPicker = new ImagePickerLauncher(this);
		galleryPicker.setListener(new ImagePickerLauncher.PickListener() {
			@Override
			public void onPicked(String path) {
				pendingImage = new File(path);
				showPendingImage(pendingImage);
			}
		});

		messageButton = (TextView) findViewById(R.id.message_btn);
		messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		newButton = (Button) findViewById(R.id.new_button);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				leaveRoom();
			}
		});

		loadLatestLog();
		Logger2.log("ChatRoomActivity.onCreate() " + this);
		// Set last, after the first load has started, so onDestroy can tell whether this is still
		// the newest instance.
		currentInstance = new WeakReference<>(this);
	}

	@Override
	protected void onDestroy() {
		GlobalApplication.eventBus.unregister(this);
		Logger2.log("ChatRoomActivity.onDestroy() " + this);
		// A null reference also counts as current, so the client is closed even if this point is
		// reached before assignment.
		if (currentInstance == null || currentInstance.get() == this) {
			ChatClient.close();
			AudioItem.releasePlayer();
		}
		// The banner exists only once the room has entered the deleted state.
		if (adBanner != null) {
			adBanner.removeAdView();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new extras; a missing title
		// blanks the title here, unlike onCreate.
		setIntent(intent);

		String title = intent.getStringExtra("title");
		setTitle(title == null ? "" : title);

		// Drops the old room's rows and attachment before reloading, so nothing from the previous
		// room stays on screen.
		chatAdapter.clear();
		pendingImage = null;
		showPendingImage(pendingImage);
		loadLatestLog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add("나가기").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				exitRoom();
				return true;
			}
		});

		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	public void setLoading(boolean b) {
		loadingView.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * true hides the input window and keyboard, shows the new-room button and creates the ad
	 * banner once; false restores the input and hides the button.
	 */
	private void applyDeletedState(boolean b) {
		deleted = b;
		if (b) {
			findViewById(R.id.input_window).setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

			newButton.setVisibility(View.VISIBLE);

			if (adBanner == null) {
				adBanner = new AdBannerView(findViewById(R.id.ad_frame));
			}
		} else {
			findViewById(R.id.input_window).setVisibility(View.VISIBLE);
			newButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Leaves without confirmation. On success it clears the has-room flag and opens the intro
	 * entry with start_new. Unlike exitRoom it does not finish this activity.
	 */
	private void leaveRoom() {
		Response.Listener listener = new Response.Listener() {
			public void onResponse(Object response) {
				onSuccess((JSONObject) response);
			}

			public void onSuccess(JSONObject json) {
				UserPrefs.getInstance().setHasOcRoom(false);
				Intent intent = IntroActivity.getEntryIntent();
				intent.putExtra("start_new", true);
				startActivity(intent);
			}
		};

		new LeaveChatroomRequest("").execute(listener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toaster.show("서버와 통신하지 못했습니다. 다음에 다시 시도해주세요.");
			}
		});
	}

	private void loadLatestLog() { // 최근 채팅 로그를 불러온다
		// Paging is blocked until the response arrives. On a reply without a list, only type "no
		// room" goes back to the intro; any other reply just hides the spinner.
		setLoading(true);
		ChatClient.sendInitUser();

		hasMore = false;
		Response.Listener listener = new Response.Listener() {
			public void onResponse(Object response) {
				onSuccess((JSONObject) response);
			}

			public void onSuccess(JSONObject json) {
				setLoading(false);
				if (!json.has(("list"))) {
					String type = json.optString("type");
					if ("no room".equals(type)) {
						UserPrefs.getInstance().setHasOcRoom(false);
						startActivity(IntroActivity.getEntryIntent());
						finish();
					}

					return;
				}

				roomId = json.optLong("room_id");
				applyDeletedState(json.optBoolean("deleted"));
				ArrayList<ChatLog> list = JsonUtils.parseJsonArray(ChatLog.class, json.optJSONArray("list"));
				// The page arrives newest first; reversing it puts the newest entry last, at the
				// bottom where scrollToLatest selects.
				Collections.reverse(list);

				chatAdapter.clear();
				chatAdapter.addAll(list);
				scrollToLatest();
				// A missing has_more counts as true, so paging stays possible.
				hasMore = json.optBoolean("has_more", true);
			}
		};

		// Integer.MAX_VALUE is passed as last_id here, where loadPreviousLog passes the oldest
		// shown log's id.
		new GetChatLogRequest(Integer.MAX_VALUE).execute(listener, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toaster.show("네트워크가 불안정합니다.");
			}
		});
	}

	/**
	 * Requests the page before fromLog's id. The error handler restores hasMore so a later scroll
	 * can retry. On success, hasMore is set again only by prependLogs once the rows are displayed.
	 */
	public void loadPreviousLog(final ChatLog fromLog) { // 이전 채팅 로그
		if (!hasMore) {
			return;
		}

		Logger2.log("get more before " + fromLog.log_id + ": " + fromLog.message);

		hasMore = false;
		ChatClient.sendInitUser();
		Response.Listener listener = new Response.Listener() {
			public void onResponse(Object response) {
				onSuccess((JSONObject) response);
			}

			public void onSuccess(JSONObject json) {
				if (!json.has("list")) {
					return;
				}

				roomId = json.optLong("room_id");
				final ArrayList<ChatLog> list = JsonUtils.parseJsonArray(ChatLog.class, json.optJSONArray("list"));
				// This local shadows the field and is handed to prependLogs, which sets the field
				// only after layout settles.
				final boolean hasMore = json.optBoolean("has_more", true);
				prependLogs(list, hasMore);
			}
		};

		new GetChatLogRequest(fromLog.log_id).execute(listener, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toaster.show("네트워크가 불안정합니다.");
				hasMore = true;
			}
		});
	}

	/**
	 * Inserting each log at index 0 reverses it, so a newest-first page ends with its oldest entry
	 * on top. The user's row shifts down by logs.size(); with firstVisible 3 and 20 logs, the
	 * target is position 23.
	 */
	private void prependLogs(final ArrayList<ChatLog> logs, final boolean more) {
		final int firstVisible = chatList.getFirstVisiblePosition();
		for (ChatLog log : logs) {
			chatAdapter.insert(log, 0);
		}

		chatList.post(new Runnable() { // inserted items are not laid out immediately, so select the previous position after posting
			@Override
			public void run() {
				chatList.setSelection(firstVisible + logs.size());
			}
		});

		// Returning false cancels the frame and reselects until the first visible row is within
		// one of the target. Only then is the listener removed and hasMore released, so no new
		// page is requested while the list is still jumping.
		chatList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { // wait until added list is displayed, and finish loading
			@Override
			public boolean onPreDraw() {
				if (Math.abs(chatList.getFirstVisiblePosition() - (firstVisible + logs.size())) <= 1) {
					chatList.getViewTreeObserver().removeOnPreDrawListener(this);
					hasMore = more;
					return true;
				} else {
					chatList.setSelection(firstVisible + logs.size());
					return false;
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void showPendingImage(File f) {
		// Cancels any load still running into imageView, so an earlier image finishing late cannot
		// overwrite this one.
		ImageLoader.getInstance().cancelDisplayTask(imageView);
		if (f == null) {
			imageView.setImageBitmap(null);
			imageWrapper.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().displayImage("file://" + f.getAbsolutePath(), imageView);
			imageWrapper.setVisibility(View.VISIBLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// Undoes an alpha of 0 left by a close-button fade that was interrupted.
				imageWrapper.setAlpha(1f);
			}
		}
	}

	/**
	 * Selects the last row now and again after 500 ms, when rows laid out late may have changed
	 * the height, then turns auto-scroll on.
	 */
	private void scrollToLatest() {
		final ListView listView = chatList;
		listView.setSelection(listView.getCount() - 1);
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(listView.getCount() - 1);

				enableBottomScroll();
			}
		}, 500);
	}

	private void enableBottomScroll() {
		Logger2.log("===> onScrollBottom()");
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Opening the room removes the chat notification that led here.
		ChatNotifier.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	public void exitRoom() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				Response.Listener listener = new Response.Listener() {
					public void onResponse(Object response) {
						onSuccess((JSONObject) response);
					}

					public void onSuccess(JSONObject json) {
						UserPrefs.getInstance().setHasOcRoom(false);
						startActivity(IntroActivity.getEntryIntent());
						finish();
					}
				};

				new LeaveChatroomRequest("").execute(listener, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toaster.show("서버와 통신하지 못했습니다. 다음에 다시 시도해주세요.");
					}
				});
			}
		};

		// The dialog listener ignores its arguments, so it can be called directly with null when
		// the room is already deleted.
		if (deleted) {
			listener.onClick(null, 0);
		} else {
			Toaster.showDialog(this, "채팅방 나가기", "현재 채팅방을 삭제하고 방을 나가시겠습니까?", "나가기", listener, "취소", null);
		}
	}

	private void sendMessage() {
		ChatClient.sendInitUser();
		String text = messageInput.getText().toString().trim();
		// Input and attachment are cleared before the empty check, so a send of only spaces still
		// clears the box.
		messageInput.setText("");
		final File image = pendingImage;
		pendingImage = null;
		showPendingImage(pendingImage);

		if (text.length() == 0 && image == null) {
			return;
		}

		// The row is added right after the request starts. creation_time stays as created until
		// the reply stamps it, and onItemClick removes own rows whose creation_time is still 0.
		final ChatLog chatLog = ChatLog.createMyMessage(text, image);
		Response.Listener listener = new Response.Listener() {
			public void onResponse(Object response) {
				onSuccess((JSONObject) response);
			}

			public void onSuccess(JSONObject json) {
				String status = json.optString("result");
				String type = json.optString("type");
				if ("ok".equals(status)) {
					chatLog.creation_time = json.optLong("creation_time", 0);
					chatAdapter.notifyDataSetChanged();
					// onChatLogEvent ignores the user's own logs, so reposting this one does not
					// add it to this list a second time.
					GlobalApplication.postEvent(new ChatLogHolder(chatLog));
				} else if ("deleted".equals(type)) {
					Toaster.show(json.optString("message"));
					applyDeletedState(true);
				}
			}
		};

		// The error handler does nothing, so a failed row stays on screen as created.
		new SendChatRequest(text, image, null).execute(listener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		});

		chatAdapter.add(chatLog);
		scrollToLatest();
	}

	@Subscribe
	public void onChatClientConnectedEvent(ChatClientConnectedEvent event) {
		loadLatestLog();
	}

	@Subscribe
	public void onChatLogEvent(ChatLogHolder event) {
		// The user's own messages are already in the list from sendMessage or sendAudio.
		if (event.chatLog.isMe() || event.chatLog.room_id != roomId) {
			// Ignore messages by me or from other rooms
			return;
		}

		chatAdapter.add(event.chatLog);
		markLogRead(event.chatLog.log_id);

		// A system log whose etc type is "leave" locks input the same way a "deleted" send reply
		// does.
		if (event.chatLog.isSystem()) {
			JSONObject etc = event.chatLog.getEtc();
			if (etc != null && etc.has("type")) {
				String type = etc.optString("type");
				if ("leave".equals(type)) {
					applyDeletedState(true);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatLog log = chatAdapter.getItem(position);
		if (log.isMe() && log.creation_time == 0) { // remove an unsent message on tap
			chatAdapter.remove(log);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gallery picker is tried first. Code 4 is the recorder's result; its duration and
		// size extras default to 0.
		if (galleryPicker.handleResult(requestCode, resultCode, data)) {
			return;
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			AudioItem audio = new AudioItem();
			audio.duration = data.getIntExtra("duration", 0);
			audio.size = data.getIntExtra("size", 0);
			audio.url = data.getStringExtra("url");
			sendAudio(audio);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Same optimistic flow as sendMessage, but without the result or type check. creation_time
	 * becomes 0 when the reply lacks it.
	 */
	private void sendAudio(AudioItem audio) {
		final ChatLog chatLog = ChatLog.createMyAudioMessage(audio);
		Response.Listener listener = new Response.Listener() {
			public void onResponse(Object response) {
				onSuccess((JSONObject) response);
			}

			public void onSuccess(JSONObject json) {
				chatLog.creation_time = json.optLong("creation_time", 0);
				chatAdapter.notifyDataSetChanged();
				GlobalApplication.postEvent(new ChatLogHolder(chatLog));
			}
		};

		new SendChatRequest("", null, audio).execute(listener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		});

		chatAdapter.add(chatLog);
		scrollToLatest();
	}

	private void markLogRead(long log_id) {
	}

	@Override
	protected String getScreenPath() {
		return "/one_chatroom";
	}
}
