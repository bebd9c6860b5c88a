/*
 * Opens ImagePickerActivity from a caller activity and passes the picked image path to a listener.
 * The caller calls launch, then forwards its own onActivityResult arguments to handleResult, which
 * claims request code 2737. Only a weak reference to the activity is held, so launch does nothing
 * once that activity has been collected.
 */
package net.valrivio.sail.activity.gallery;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * {@link ImagePickerActivity}를 띄우고, 그 결과로 선택된 이미지 경로를 listener에 전달한다.
 */
public class ImagePickerLauncher {
    private static final int REQUEST_CODE_IMAGE_PICKER = 2737;

    public interface PickListener {
        void onPicked(String imagePath);
    }

    /**
     * A weak reference, so the launcher does not keep the caller activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private PickListener listener;

    public ImagePickerLauncher(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns this, so it can be chained with launch.
     */
    public ImagePickerLauncher setListener(PickListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        Activity activity = activityRef.get();
        if (activity == null)
            return;

        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), REQUEST_CODE_IMAGE_PICKER);
    }

    /**
     * Returns true whenever the request code matches, even for a cancelled pick or when no
     * listener is set, so the caller can stop its own result handling. The listener is called only
     * when the data carries image_path.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_IMAGE_PICKER)
            return false;

        if (data != null && data.hasExtra("image_path") && listener != null) {
            listener.onPicked(data.getStringExtra("image_path"));
        }

        return true;
    }
}
