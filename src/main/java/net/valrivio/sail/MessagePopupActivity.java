/*
 * Shows a message popup that can turn the screen on and appear over the lock screen; OK brings up
 * MainActivity and closes the popup, and Cancel only closes it.
 */
package net.valrivio.sail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.activity.MainActivity;

public class MessagePopupActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_popup);
        Logger2.log("MessagePopupActivity.onCreate: " + savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        final Handler handler = new Handler();
        // After 3000 ms the turn-screen-on flag is cleared unless the popup is finishing, while
        // show-when-locked stays set; any exception from clearing is ignored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                } else {
                    try {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    } catch (Exception e) {
                    }
                }
            }
        }, 3000L);

        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok) {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else if (id == R.id.cancel) {
            finish();
        }
    }

    @Override
    protected String getScreenPath() {
        return "/message_popup";
    }
}
