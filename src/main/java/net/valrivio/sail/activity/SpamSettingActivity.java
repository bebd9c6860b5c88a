/*
 * Lets the user edit a list of spam words. The stored words are copied into a working list and
 * shown through SpamAdapter. Typed words are added at the top, and a tapped or long-pressed word
 * can be removed through a one-item dialog. Each edit sets dirty and rebuilds the adapter from the
 * working list. Only a finish with dirty set writes the list back to SpamWordPrefs, shows a
 * confirmation toast and executes an ApiRequest with login.
 */
package net.valrivio.sail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.config.SpamWordPrefs;
import net.valrivio.sail.request.ApiRequest;

public class SpamSettingActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Working copy that every add and delete edits; the stored list is replaced with it only in
     * finish.
     */
    private ArrayList<String> spamWords;
    private EditText messageInput;
    private ListView listView;
    private SpamAdapter adapter;

    // this is for showing ad
    private AdBannerView adManager;
    /**
     * Set by any add or delete and never cleared, so even a delete followed by re-adding the same
     * word still saves on finish.
     */
    private boolean dirty;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.spam_settings);

        setTitle(R.string.spam_setting);

        adManager = new AdBannerView(findViewById(R.id.ad_frame));
        messageInput = (EditText) findViewById(R.id.message_write);

        this.adapter = new SpamAdapter(this, R.layout.spam_settings_item);
        // The stored list is cloned, so edits leave it untouched until finish saves them.
        spamWords = (ArrayList<String>) SpamWordPrefs.getInstance().getWords().clone();
        for (String word : spamWords) {
            adapter.add(word);
        }

        this.listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void finish() {
        if (dirty) {
            SpamWordPrefs.getInstance().setWords(spamWords);
            Toaster.showToast(R.string.spam_setting_ok, Toast.LENGTH_SHORT);
            new ApiRequest().withLogin().execute(null, null);
        }
        super.finish();
    }

    /**
     * Rebuilding the whole adapter from spamWords keeps each list position equal to its index in
     * spamWords, which the delete dialog relies on.
     */
    private void refreshList() {
        SpamAdapter adapter = this.adapter;
        adapter.clear();
        for (String s : spamWords) {
            adapter.add(s);
        }
        adapter.notifyDataSetChanged();
    }

    public void onAddClick(View v) {
        String text = messageInput.getText().toString().trim();

        if (text.length() == 0) {
            return;
        }

        // A new entry is rejected when it contains any stored word as a substring. For example,
        // "free money" is refused if "free" is stored, but "free" is accepted when only "free
        // money" is stored.
        for (String word : spamWords) {
            if (text.contains(word)) {
                Toast toast = Toast.makeText(GlobalApplication.appContext, getString(R.string.spam_duplicated, word), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
                toast.show();
                return;
            }
        }

        // Inserting at index 0 puts the newest word first in the list.
        spamWords.add(0, text);
        dirty = true;

        messageInput.setText("");

        refreshList();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showDeleteDialog((ListView) parent, view, position, id);
        // Returning true consumes the long press, so onItemClick does not also open a second
        // dialog.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDeleteDialog((ListView) parent, view, position, id);
    }

    private void showDeleteDialog(final ListView parent, final View view, final int position, final long id) {

        ArrayList<String> dialogItems = new ArrayList<String>();

        dialogItems.add(getString(R.string.delete));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.spam_setting_desc)
            .setCancelable(true);

        builder.setItems(
            dialogItems.toArray(new String[]{}),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into dialogItems, and index 0 is the only entry, the
                    // delete item.
                    if (which == 0) {   // delete...
                        // position was captured when the dialog opened, and it matches the
                        // spamWords index because refreshList keeps the adapter in the same order.
                        spamWords.remove(position);
                        dirty = true;
                        refreshList();
                    }
                    dialog.dismiss();
                }
            });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void onDestroy() {
        adManager.removeAdView();
        super.onDestroy();
    }

    @Override
    protected String getScreenPath() {
        return "/settings/spam_setting";
    }

    /**
     * Shows each word in the title TextView of the spam_settings_item row layout.
     */
    class SpamAdapter extends ArrayAdapter<String> {

        public SpamAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the ListView supplies one; otherwise a new row is
            // inflated.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.spam_settings_item, null);
            }

            TextView textView = (TextView) v.findViewById(R.id.title);
            textView.setText(getItem(position));

            return v;
        }
    }
}
