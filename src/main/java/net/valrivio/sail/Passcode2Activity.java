/*
 * Runs a four-digit passcode screen in one of two modes, chosen by the intent's "type" extra. In
 * mode 2 a new passcode is typed twice and saved through UserPrefs when both entries match. In any
 * other mode the entry is compared with the stored passcode, and a match opens the activity named
 * by "nextActivity". Each field's text watcher writes its digit into passcodeBuffer at the field's
 * index, moves focus on, and posts a Handler message that masks the field or, after the fourth
 * digit, runs the check. initViews must run before applyIntent, because applyIntent writes to the
 * status and message views that initViews looks up.
 */
package net.valrivio.sail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.valrivio.sail.config.UserPrefs;

/**
 * Four-digit passcode entry built from four single-character EditText fields.
 * 
 * With type 2 a new passcode is entered twice and stored.
 * Any other type checks the stored passcode and then opens the next activity.
 */
public class Passcode2Activity extends Activity implements TextView.OnEditorActionListener {
	/**
	 * Holds one slot per field and is reset to four full-width asterisks, so setCharAt at indices
	 * 0 to 3 stays in range; a slot not yet typed keeps its asterisk.
	 */
	private StringBuffer passcodeBuffer = new StringBuffer();
	private EditText passwordEdit1 = null;
	private EditText passwordEdit2 = null;
	private EditText passwordEdit3 = null;
	private EditText passwordEdit4 = null;
	private TextView messageView = null;
	private TextView secondaryMessageView = null;

	private TextView statusView = null;
	/**
	 * 0 while the first of the two new-passcode entries is typed and 1 while the repeat is typed;
	 * only advanceToConfirm reads it.
	 */
	private int stage;

	/**
	 * The first entry kept by advanceToConfirm, which confirmPasscode compares with the repeat.
	 */
	private String firstPasscode;
	private String title;
	/**
	 * Restored in place of the digits-only warning once a valid digit arrives; when it is null or
	 * empty, the secondary line is hidden instead.
	 */
	private String hintMessage;
	private String nextActivityName;

	/**
	 * Counts wrong entries in check mode; initViews resets it to 0.
	 */
	private int failCount;
	private int type;

	/**
	 * Set when a non-digit was rejected, so the next valid digit clears the warning only once.
	 */
	private boolean numericWarningShown;

	/**
	 * Setting focus to the first empty field.
	 */
	private void focusCurrentField() {
		// Picks the field after the last filled one, checking from the fourth down. For example,
		// with fields 1 and 2 filled, field 3 gets focus; when field 3 or 4 has text, field 4 gets
		// focus because there is no fifth.
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); // Force to show SoftKeyboard
		if (passwordEdit4.getText().toString().length() != 0) {
			passwordEdit4.requestFocus();
			inputManager.showSoftInput(passwordEdit4, 0);
		} else if (passwordEdit3.getText().toString().length() != 0) {
			passwordEdit4.requestFocus();
			inputManager.showSoftInput(passwordEdit4, 0);					
		} else if (passwordEdit2.getText().toString().length() != 0) {
			passwordEdit3.requestFocus();
			inputManager.showSoftInput(passwordEdit3, 0);					
		} else if (passwordEdit1.getText().toString().length() != 0) {
			passwordEdit2.requestFocus();
			inputManager.showSoftInput(passwordEdit2, 0);					
		} else {
			passwordEdit1.requestFocus();
			inputManager.showSoftInput(passwordEdit1, 0);
		}				
	}

	private boolean isDigit(char ch) {
		return Character.isDigit(ch);
	}

	private void verifyPasscode() {
		// A match starts the class named by nextActivityName with pass_passcode set to true, then
		// finishes this screen so Back does not return to it.
		if (equalsNullSafe(UserPrefs.getInstance().getPasscode(), passcodeBuffer.toString())) {
			Intent newIntent = new Intent();
			newIntent.setClassName(Passcode2Activity.this, nextActivityName);
			newIntent.putExtra("pass_passcode", true);
			startActivity(newIntent);
			finish();
		} else {
			failCount++;
			// Because initViews starts the count at 0, the fifth failure closes the screen with a
			// toast; earlier failures show the running count (for example 3 on the third try) and
			// clear the fields.
			if (failCount % 5 == 0) {
				Toaster.showToast(R.string.wrong_passcode_finish, Toast.LENGTH_SHORT);
				finish();
				return;
			}
			secondaryMessageView.setText(getString(R.string.wrong_passcode, failCount));
			secondaryMessageView.setVisibility(View.VISIBLE);					
			clearInputs();
		}
	}

	private void removePasscode() {
		// Reached from the first item of the mode-2 dialog shown in onCreate.
		UserPrefs.getInstance().setPasscode(null);
		Toaster.showToast(R.string.passcode_removed, Toast.LENGTH_SHORT);
		finish();
	}

	private void advanceToConfirm() {
		// In mode 2 the fourth digit lands here: on stage 0 the entry is kept and the screen is
		// reset for the repeat, and on stage 1 the repeat goes to confirmPasscode.
		if (stage == 0) {
			firstPasscode = passcodeBuffer.toString();
			title = getString(R.string.passcode_title2);
			// Cleared so that a valid digit after a digits-only warning hides the secondary line
			// rather than showing older hint text.
			hintMessage = null;
			statusView.setText(R.string.passcode_2);
			messageView.setText(title);
			secondaryMessageView.setVisibility(View.GONE);
			clearInputs();
			stage = 1;
		} else {
			confirmPasscode();
		}
	}

	private void clearInputs() {
		// Emptying a field fires its watcher with empty text, which the watcher ignores, so only
		// the buffer reset below discards the typed digits.
		passwordEdit1.setText("");
		passwordEdit2.setText("");
		passwordEdit3.setText("");
		passwordEdit4.setText("");
		passcodeBuffer.setLength(0);
		passcodeBuffer.append("＊＊＊＊");
		focusCurrentField();
	}

	/**
	 * Called from onPause. The null checks cover the case where onCreate finished early, before
	 * initViews found the fields.
	 */
	private void hideKeyboards() {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (passwordEdit1 != null) {
			inputManager.hideSoftInputFromWindow(passwordEdit1.getWindowToken(), 0);
		}
		if (passwordEdit2 != null) {
			inputManager.hideSoftInputFromWindow(passwordEdit2.getWindowToken(), 0);
		}
		if (passwordEdit3 != null) {
			inputManager.hideSoftInputFromWindow(passwordEdit3.getWindowToken(), 0);
		}
		if (passwordEdit4 != null) {
			inputManager.hideSoftInputFromWindow(passwordEdit4.getWindowToken(), 0);
		}
	}

	/**
	 * Both onCreate and onNewIntent call this. The key and touch listeners are replaced on each
	 * call, but the text watchers accumulate, so they are added only on the first call.
	 */
	private void initViews() {
		failCount = 0;
		numericWarningShown = false;
		passcodeBuffer.setLength(0);
		passcodeBuffer.append("＊＊＊＊");

		// Text watchers add up rather than replace, so a reused screen keeps the ones it has.
		boolean watched = passwordEdit1 != null;
		passwordEdit1 = (EditText)findViewById(R.id.password_edit1);
		passwordEdit2 = (EditText)findViewById(R.id.password_edit2);
		passwordEdit3 = (EditText)findViewById(R.id.password_edit3);
		passwordEdit4 = (EditText)findViewById(R.id.password_edit4);

		setupTouchFocus(passwordEdit1);
		setupTouchFocus(passwordEdit2);
		setupTouchFocus(passwordEdit3);
		setupTouchFocus(passwordEdit4);

		// Backspace in an empty field steps back one field; field 1 has no previous field, so it
		// gets no key listener.
		linkBackspace(passwordEdit2, passwordEdit1);
		linkBackspace(passwordEdit3, passwordEdit2);
		linkBackspace(passwordEdit4, passwordEdit3);

		if (!watched) {
			// Each field gets its next field for focus, its previous field for masking, and its
			// slot in passcodeBuffer; field 1 has no previous field and field 4 has no next field.
			setupDigitWatcher(passwordEdit1, passwordEdit2, null, 0);
			setupDigitWatcher(passwordEdit2, passwordEdit3, passwordEdit1, 1);
			setupDigitWatcher(passwordEdit3, passwordEdit4, passwordEdit2, 2);
			setupDigitWatcher(passwordEdit4, null, passwordEdit3, 3);
		}

		statusView = (TextView)findViewById(R.id.password_status);
		messageView = (TextView)findViewById(R.id.password_message);
		secondaryMessageView = (TextView)findViewById(R.id.password_message2);
	}

	private void applyIntent(Intent intent) {
		nextActivityName = intent.getStringExtra("nextActivity");
		// A missing type extra gives 1, which selects check mode.
		type = intent.getIntExtra("type", 1);
		
		// Resets the two-entry flow so that each new intent starts from the first entry.
		stage = 0;
		// The branches differ only in the title resource; both clear hintMessage and hide the
		// secondary line.
		if (type == 2) {
			// First password entry for the change of password
			title = getString(R.string.passcode_title1);
			hintMessage = null;
			statusView.setText(R.string.passcode_1);
			secondaryMessageView.setVisibility(View.GONE);
		} else {
			// Password check for entering other activities
			title = getString(R.string.passcode_title3);
			hintMessage = null;
			statusView.setText(R.string.passcode_1);
			secondaryMessageView.setVisibility(View.GONE);
		}
		messageView.setText(title);
	}

	private void setupDigitWatcher(final EditText current, final EditText next, final EditText previous, final int index) {
		// One Handler per field. Message 2 masks this field's digit; message 1, sent only by field
		// 4, runs verifyPasscode in check mode or advanceToConfirm in mode 2. removeMessages(2)
		// first drops any pending mask.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				removeMessages(2);
				switch (msg.what) {
				case 1:
					if(type!=2){
						Passcode2Activity.this.verifyPasscode();
					}else{
						Passcode2Activity.this.advanceToConfirm();
					}
					break;
				case 2:
					// Masks the shown digit unless the field was emptied in the meantime; the
					// resulting setText re-enters the watcher, which ignores the mask character.
					if (current != null && current.getText().length() != 0) {
						current.setText("＊");
					}

				default:
					super.handleMessage(msg);
					break;
				}
			}
		};

		current.addTextChangedListener(new TextWatcher() {			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {				
				String value = s.toString();
				// Skips text that is not exactly one character, and skips the mask itself, so the
				// watcher's own setText calls do not feed back into the buffer.
				if (value == null || value.length() != 1 || equalsNullSafe(value, "＊")) {
					return;
				}

				// The field is emptied and the digits-only warning stays visible until the next
				// valid digit.
				if (!isDigit(value.charAt(0))) {
					secondaryMessageView.setText(R.string.passcode_number_only);
					secondaryMessageView.setVisibility(View.VISIBLE);
					current.setText("");
					numericWarningShown = true;
					return;
				}

				// A new digit cancels this field's pending mask and masks the previous field at
				// once, in case that field's 200 ms mask has not fired yet.
				handler.removeMessages(2);
				if (previous != null) {
					previous.setText("＊");
				}
				// Example: with "12" typed, typing 7 in field 3 turns the buffer "12＊＊" into
				// "127＊".
				passcodeBuffer.setCharAt(index, value.charAt(0));
				if (next != null) {
					next.requestFocus();
				}
				if (numericWarningShown) {
					if (!TextUtils.isEmpty(hintMessage)) {
						secondaryMessageView.setText(hintMessage);
					} else {
						secondaryMessageView.setVisibility(View.GONE);
					}
					numericWarningShown = false;
				}				

				// Mask the digit shortly after input; the last digit triggers the check
				if (index != 3) {
					// Fields 1 to 3 are masked after 200 ms; the fourth field instead posts the
					// check after 50 ms.
					handler.sendEmptyMessageDelayed(2, 200);
				} else {
					handler.sendEmptyMessageDelayed(1, 50);
				}
			}			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}						
			@Override public void afterTextChanged(Editable s) {}
		});
	}

	private void linkBackspace(final EditText current, final EditText previous) {		
		current.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
					String value = current.getText().toString();
					// Only an already empty field passes the delete back: focus moves to the
					// previous field and empties it. That field's watcher ignores empty text, so
					// the old digit stays in passcodeBuffer until it is overwritten.
					if (value.length() == 0) {
						previous.requestFocus();
						previous.setText("");
					}
				}
				// Returning false lets the field handle the delete key itself, so a field holding
				// a character simply loses it.
				return false;
			}
		});
	}

	private void setupTouchFocus(final EditText current) {		
		current.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A touch on any field moves the focus to the first empty field.
					Passcode2Activity.this.focusCurrentField();
				}
				// Returning true consumes the touch, so the field does not set its own focus or
				// cursor and the choice made by focusCurrentField stands.
				return true;
			}
		});
	}

	private void confirmPasscode() {
		// On a mismatch stage stays 1, so the next four digits are compared with the same
		// firstPasscode again.
		if (!equalsNullSafe(firstPasscode, passcodeBuffer.toString())) {
			if(type == 2) {
				hintMessage = getString(R.string.passcode_different);
				statusView.setText(R.string.passcode_2);
				secondaryMessageView.setText(hintMessage);
				secondaryMessageView.setVisibility(View.VISIBLE);					
			}
			messageView.setText(title);
			clearInputs();
		} else {
			// Matching entries become the stored passcode and the screen closes.
			UserPrefs.getInstance().setPasscode(passcodeBuffer.toString());					
			Toaster.showToast(R.string.passcode_set, Toast.LENGTH_SHORT);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		/* A stored four-character passcode that is not all digits is cleared. */
		String oldPassword = UserPrefs.getInstance().getPasscode();
		// A stored four-character value containing a non-digit is erased, and the screen closes
		// before any layout is set or views are looked up.
		if (oldPassword != null && oldPassword.length() == 4 && !TextUtils.isDigitsOnly(oldPassword)) {
			UserPrefs.getInstance().setPasscode(null);
			finish();
			return;
		}

		setContentView(R.layout.passcode2);
		
		// Keeps the soft keyboard open, since digits reach the fields only through typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);		

		initViews();
		applyIntent(getIntent());
		
		// In mode 2 with an existing four-character passcode, a dialog offers delete (index 0) or
		// change (index 1); choosing change only dismisses the dialog and leaves the new-passcode
		// entry underneath.
		if (type == 2 && oldPassword != null && oldPassword.length() == 4) {
			final String[] ITEMS = {getString(R.string.delete_passcode), getString(R.string.change_passcode)};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.passcode);
			builder.setItems(ITEMS, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == 0) {
						removePasscode();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// In mode 2 Back returns result code 10 to the caller. In check mode the whole
				// task is moved to the background before this screen finishes.
				if(type == 2) {
					setResult(10);
					finish();
				}else {
					moveTaskToBack(true);
					finish();
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves every editor action to its default handling.
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);

		// A reused screen resets its state and fields for the new intent; clearInputs then empties
		// the fields and refocuses them.
		initViews();
		applyIntent(intent);
		clearInputs();
	}
	
	@Override
	protected void onPause() {
		// Hides the keyboard before pausing, since onCreate forces it to stay visible.
		hideKeyboards();
		super.onPause();
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		// The screen finishes whenever it stops, so it is never kept in the back stack once it is
		// hidden.
		finish();
	}

	/**
	 * Compares two strings which may be null.
	 * 
	 * @param a first string.
	 * @param b second string.
	 * @return false if both are null, true if exactly one is null, otherwise whether they are equal.
	 */
	public static boolean equalsNullSafe(String a, String b) {
		if (a == null && b == null) {
			return false;
		} else if (a == null && b != null) {
			return true;
		} else if (a != null && b == null) {
			return true;
		} else {
			return a.equals(b);
		}
	}

}
