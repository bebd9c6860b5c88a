package net.valrivio.sail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import net.valrivio.sail.R;

/**
 * Shown instead of the gallery to users who may not send photos yet. It describes the photo item
 * and offers the item store, where the item is sold.
 */
public class AttachChooser {
    private final Activity activity;

    public AttachChooser(Activity activity) {
        this.activity = activity;
    }

    public void launch() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.item_send_photo)
                .setMessage(R.string.item_send_photo_desc)
                .setPositiveButton(R.string.main_menu_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, ItemStoreActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
