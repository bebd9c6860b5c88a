/*
 * Shows a full-screen, dimmed grid of ship icons and animates the choice between the grid and the
 * image view that opened it. showFromView records that source view and shows the dialog. onShow
 * builds the list and fills the grid, and once the grid is laid out it slides each cell out from
 * the source position. A tap stores the chosen ship id in UserPrefs on a background thread and
 * calls onBackPressed, which flies the cells back to the source, copies the chosen drawable onto
 * it and dismisses. The animating flag, shared by the click listener, the adapter and
 * onBackPressed, blocks input while either animation runs, and onDismiss clears it.
 */
package net.valrivio.sail.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.config.UserPrefs;

public class ShipSelectDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private ImageView shipImage;
    /**
     * Grid index of the cell that onBackPressed flies back. A tap sets it to the tapped position.
     * When onShow runs the entry animation it resets it to 0, which is the current ship's slot
     * because buildShipList puts the current ship first.
     */
    private int selectedPosition;
    private GridView gridView;
    /**
     * The view the dialog was opened from through showFromView. It is null after a plain show()
     * and after every dismiss, and onShow skips the entry animation when it is null.
     */
    private ImageView sourceImage;
    /**
     * True while an entry or exit animation runs; taps, adapter items and back presses are ignored
     * then. onPreDraw and onBackPressed set it, and the end of the entry delay and onDismiss clear
     * it.
     */
    private boolean animating;
    /**
     * Created in onCreate on the UI thread, so every delayed animation step posted here can touch
     * views.
     */
    private Handler handler;

    /**
     * Back and outside touches do not cancel the dialog directly, so closing goes through the
     * overridden onBackPressed and its exit animation.
     */
    public ShipSelectDialog(WriteNewActivity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.log("WriteSettingDialog.onCreate()");
        
        handler = new Handler();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.write_new_select_ship);

        shipImage = (ImageView)findViewById(R.id.ship_image);

        gridView = (GridView)findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (animating) {
                    return;
                }
                final int shipId = ((ShipItem)parent.getItemAtPosition(position)).shipId;
                // The preference write runs off the UI thread; the exit animation starts without
                // waiting for it.
                new Thread() {
                    @Override
                    public void run() {
                        UserPrefs.getInstance().setWriteNewShipType(shipId);
                    }
                }.start();
                // The position is recorded so onBackPressed moves this cell back to the source
                // view.
                selectedPosition = position;
                onBackPressed();
            }
        });

        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;
        // A zero window animation leaves only the view animations from onShow and onBackPressed
        // visible.
        params.windowAnimations = 0;
        params.x = 0;
        params.y = 0;
        // The window is full screen and anchored at the top, so the grid cells and the overlay
        // image can be translated onto the source view's screen position.
        params.gravity = Gravity.TOP;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(params);

        setOnShowListener(this);
        setOnDismissListener(this);
    }

    /**
     * Remembers the tapped image as the origin of the entry animation and the target of the exit
     * animation. onShow reads it and onDismiss clears it.
     */
    public void showFromView(ImageView view) {
        sourceImage = view;
        
        show();
    }

    /**
     * Builds the grid contents with the current ship first. When GlobalApplication.muted is set,
     * the list holds only one item, with id -100. Otherwise every other index of
     * AdNetworks.SHIP_ICONS follows the current ship in order, and the jury ship (-1) is appended
     * while it is still valid but not current. Example: stored type 2, four icons and an active
     * jury give ids 2, 0, 1, 3, -1.
     */
    private List<ShipItem> buildShipList() {
        List<ShipItem> shipList = new ArrayList<ShipItem>();

        if (GlobalApplication.muted) {
            shipList.add(new ShipItem(-100, R.drawable.icon_sail_pirate));

            return shipList;
        }
        
        // The jury end is a millisecond time, compared below with System.currentTimeMillis.
        long juryEnd = UserPrefs.getInstance().getJury();

        // The current ship comes first; -1 is the jury ship
        int myShipId = UserPrefs.getInstance().getWriteNewShipType(0);
        if (myShipId == -1 && juryEnd > System.currentTimeMillis()) {
            shipList.add(new ShipItem(myShipId, R.drawable.icon_sail_jury));
        } else if (myShipId == -1){
            // An expired jury ship falls back to ship 0 and is saved, so the stored type matches
            // the ship shown first.
            myShipId = 0;
            UserPrefs.getInstance().setWriteNewShipType(myShipId);
            shipList.add(new ShipItem(myShipId, AdNetworks.SHIP_ICONS[myShipId]));
        } else {
            shipList.add(new ShipItem(myShipId, AdNetworks.SHIP_ICONS[myShipId]));
        }

        // When the jury ship is current, myShipId is -1 and matches no index, so every icon is
        // added.
        for (int i = 0; i < AdNetworks.SHIP_ICONS.length; i++) {
            if (myShipId != i) {
                shipList.add(new ShipItem(i, AdNetworks.SHIP_ICONS[i]));
            }
        }

        if (myShipId != -1 && juryEnd > System.currentTimeMillis()) {
            shipList.add(new ShipItem(-1, R.drawable.icon_sail_jury));
        }

        return shipList;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onShow(DialogInterface dialog) {
        // The list is rebuilt on every show, so preference changes and jury expiry appear.
        List<ShipItem> shipList = buildShipList();
        gridView.setAdapter(new ShipAdapter(getContext(), shipList));

        final ImageView clickedView = sourceImage;
        // Before HONEYCOMB_MR1, where the animate() calls below are unavailable, or with no source
        // view, the overlay is hidden and the grid appears without the fly-out.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) || clickedView == null) {
            shipImage.setVisibility(View.GONE);
            return;
        }

        final int[] location = new int[2];
        clickedView.getLocationOnScreen(location);
        final int startX = location[0];
        final int startY = location[1];

        // Place the overlay image exactly over the clicked view
        shipImage.setImageDrawable(clickedView.getDrawable());
        // Translation is reset first so that getLocationOnScreen reports the untranslated
        // position; the difference to the source is then applied. Example: source at (100, 600)
        // and overlay laid out at (0, 0) give a translation of (100, 600).
        shipImage.setTranslationX(0);
        shipImage.setTranslationY(0);
        shipImage.setAlpha(1);
        shipImage.getLocationOnScreen(location);
        shipImage.setTranslationX(startX - location[0]);
        shipImage.setTranslationY(startY - location[1]);
        
        selectedPosition = 0;

        // Once laid out, the grid items fly out from the clicked view
        gridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed at the first pre-draw, when the children exist and have
                // positions. Returning false cancels that frame, so no cell is drawn at its final
                // place before moving.
                gridView.getViewTreeObserver().removeOnPreDrawListener(this);
                animating = true;
                // Ends the entry phase after childCount × 50 ms. It hides the source view and the
                // overlay so that only the grid remains, and re-enables input. With 12 visible
                // cells the delay is 600 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sourceImage.setVisibility(View.INVISIBLE);
                        shipImage.setVisibility(View.INVISIBLE);
                        animating = false;
                    };
                }, gridView.getChildCount()*50);

                int childCount = gridView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final ViewGroup child = (ViewGroup) gridView.getChildAt(i);
                    View view = child.getChildAt(0);
                    child.setTranslationX(0);
                    child.setTranslationY(0);
                    // Each cell is shifted so its image sits on the source position, measured from
                    // its untranslated location.
                    view.getLocationOnScreen(location);
                    child.setTranslationX(startX - location[0]);
                    child.setTranslationY(startY - location[1]);

                    // Cell i waits (childCount − i) × 50 ms, so later cells start first. With 4
                    // cells, the last leaves at 50 ms and the first at 200 ms, and each slides
                    // home over 300 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            child.animate().setDuration(300).translationX(0).translationY(0);
                        }
                    }, (childCount - i) * 50);
                }
                return false;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onBackPressed() {
        if (animating) {
            return;
        }
        super.onBackPressed();
        // Set before the animations start, so taps and repeated presses stay blocked until
        // onDismiss clears the flag.
        animating = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            dismiss();
            return;
        }

        final int[] location = new int[2];
        // Without a source view the target stays at (0, 0), the screen's top-left corner.
        if (sourceImage != null) {
            sourceImage.getLocationOnScreen(location);
        }
        final int startX = location[0];
        final int startY = location[1];

        // GridView children are only the visible cells, so the adapter position is converted by
        // subtracting the first visible position. If the cell is scrolled out, getChildAt returns
        // null and the dialog closes without animation.
        final ViewGroup clickedChild = (ViewGroup) gridView.getChildAt(selectedPosition - gridView.getFirstVisiblePosition());
        if (clickedChild == null) {
            try {
                dismiss();
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        // Move the selected ship back to the source view, then collapse the rest
        final ImageView image = (ImageView) clickedChild.getChildAt(0);
        image.getLocationOnScreen(location);
        // translationXBy adds to the current translation, so the move goes from where the cell is
        // now on screen.
        clickedChild.animate().setDuration(250).translationXBy(startX - location[0]).translationYBy(startY - location[1]);

        // Runs after the selected cell's 250 ms move.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The overlay takes the chosen drawable and is placed on the target point while
                // the cells collapse onto it.
                shipImage.setImageDrawable(image.getDrawable());
                shipImage.setTranslationX(0);
                shipImage.setTranslationY(0);
                shipImage.setVisibility(View.VISIBLE);
                shipImage.getLocationOnScreen(location);
                shipImage.setTranslationX(startX - location[0]);
                shipImage.setTranslationY(startY - location[1]);

                // Opened with plain show(), there is no source view to show the choice on.
                if (sourceImage != null) {
                    sourceImage.setImageDrawable(image.getDrawable());
                    sourceImage.setVisibility(View.VISIBLE);
                }

                int childCount = gridView.getChildCount();
                // Cell i starts after i × 50 ms in grid order, the reverse of the entry stagger.
                for (int i=0; i<childCount; i++) {
                    final ViewGroup child = (ViewGroup)gridView.getChildAt(i);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View view = child.getChildAt(0);
                            view.getLocationOnScreen(location);
                            child.animate().setDuration(250).translationXBy(startX - location[0]).translationYBy(startY - location[1]);
                        }
                    }, i*50);
                }
                // Dismissal waits for the last cell's start delay plus its 250 ms move. With 6
                // cells that is 300 + 250 = 550 ms after this runnable.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, gridView.getChildCount()*50 + 250);
            }
        }, 250);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Resets state after each dismiss, so the next show starts unlocked and without an old
        // source view.
        animating = false;
        sourceImage = null;
    }

    private class ShipAdapter extends ArrayAdapter<ShipItem> {

        public ShipAdapter(Context context, List<ShipItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates only when there is no recycled view; the holder is cached in the view's
                // tag for reuse.
                convertView = View.inflate(getContext(), R.layout.write_new_ship_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.ship_image);
                convertView.setTag(holder);
            }

            ShipItem item = getItem(position);
            holder = (ViewHolder) convertView.getTag();
            holder.image.setImageResource(item.imageResId);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables every cell while animating, together with the guard in the click listener.
            return !animating;
        }
    }

    private static class ViewHolder {
        ImageView image;
    }

    /**
     * Pairs a ship id with its drawable. The id is -1 for the jury ship and -100 for the single
     * item shown when muted.
     */
    private static class ShipItem {
        public int shipId;
        public int imageResId;

        public ShipItem(int shipId, int imageResId) {
            super();
            this.shipId = shipId;
            this.imageResId = imageResId;
        }

    }

}
