/*
 * Describes one audio clip by URL, size and duration, converts it to and from JSON, and plays it
 * through a single MediaPlayer shared by every item. play either stops the clip that is playing or
 * starts a background thread that downloads the clip into a cache file, then creates and starts
 * the player. While a clip plays, a timer posts progress to the main thread, where the item's
 * weakly held listener receives started, progress and completed callbacks. The static player and
 * currentPlaying fields are the only record of what is playing, and an item compares itself with
 * currentPlaying by identity.
 */
package net.valrivio.sail.onechat.model;

import android.media.MediaPlayer;
import android.net.Uri;

import com.igaworks.util.image.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;

import org.json.JSONObject;

public class AudioItem {
    public String url;
    public int size;
    public int duration;

    /**
     * Shared by all items, so only one clip is loaded at a time.
     */
    public static MediaPlayer player;
    /**
     * The item whose clip the shared player holds. It is compared by identity, so the same
     * AudioItem object must be reused for a given message.
     */
    private static AudioItem currentPlaying;

    // 오디오 메시지를 바인딩 하는 view가 파괴되면,
    // 후에 리스너를 통해 view에 갱신을 요청할 필요가 없음
    private WeakReference<AudioItemListener> listenerRef;
    /**
     * Progress ticker for this item's playback; a new one is created on each start.
     */
    private Timer audioTimer;

    public AudioItem() {

    }

    /**
     * Missing keys fall back to the defaults of optString and optInt, which are an empty string
     * and 0.
     */
    public static AudioItem create(JSONObject node) {
        AudioItem audioItem = new AudioItem();
        audioItem.url = node.optString("url");
        audioItem.size = node.optInt("size");
        audioItem.duration = node.optInt("duration");
        return audioItem;
    }

    /**
     * Writes the same three keys that create reads, so the two methods round-trip.
     */
    public JSONObject toJSONObject() {
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("size", size);
        map.put("duration", duration);
        return new JSONObject(map);
    }

    public static AudioItem sample() {
        AudioItem audioItem = new AudioItem();
        audioItem.url = "http://media.example/mp/audio/201504/test.3gp";
        audioItem.size = 285314;
        audioItem.duration = 11000;
        return audioItem;
    }

    public static void releasePlayer() {
        if (player != null) {
            // The field is nulled even if release throws. A running progress timer sees the null
            // player on its next tick and cancels itself.
            try {
                player.release();
            } catch (Exception ignored) {
            } finally {
                player = null;
            }
        }
    }

    public void play() {
        if (player != null) {
            // A tap while any clip is playing stops it: the player rewinds to the start, that
            // item's timer stops, and its listener is told the clip completed.
            if (player.isPlaying() && currentPlaying != null) {
                player.pause();
                player.seekTo(0);
                currentPlaying.audioTimer.cancel();
                AudioItemListener listener = currentPlaying.getListner();
                if (listener != null) {
                    listener.onAudioCompleted(currentPlaying);
                }
                // 같은 메시지였다면 stop()하고 끝냄.
                if (currentPlaying == this) {
                    return;
                }
            }
        }

        // Download and player setup run off the calling thread; listener callbacks are posted back
        // through the main handler.
        new Thread() {
            public void run() {
                // One tap at a time loads and swaps the shared player, so two quick taps leave one
                // player, not two playing at once.
                synchronized (AudioItem.class) {
                    loadAndPlay();
                }
            }

            private void loadAndPlay() {
                try {
                    if (player != null) {
                        // A player that is still playing, or that holds another item's clip, is
                        // dropped. A stopped player that already holds this clip, rewound by the
                        // stop path above, is simply restarted.
                        if (player.isPlaying() || currentPlaying != AudioItem.this) {
                            player.release();
                            player = null;
                        } else {
                            startPlayback();
                            return;
                        }
                    }

                    // The external cache is preferred, with the internal cache as the fallback
                    // when it is unavailable.
                    File cacheDir = GlobalApplication.appContext.getExternalCacheDir();
                    if (cacheDir == null) {
                        cacheDir = GlobalApplication.appContext.getCacheDir();
                    }

                    // The file name comes from the URL's hash code, so the same URL always maps to
                    // the same file and a later play skips the download.
                    File file = new File(cacheDir, url.hashCode() + ".3gp");
                    if (file.exists()) {
                        Logger2.log("audio cache hit: " + file.getAbsolutePath());
                    } else {
                        Logger2.log("make audio file: " + file.getAbsolutePath());
                        URL url_audio = new URL(url);
                        InputStream is = (InputStream) url_audio.getContent();

                        // Downloaded beside the cache file, which only a whole download becomes.
                        File part = new File(cacheDir, url.hashCode() + ".part");
                        FileOutputStream fos = new FileOutputStream(part, false);
                        BufferedOutputStream baf = new BufferedOutputStream(fos);

                        try {
                            IOUtils.copy(is, baf);
                        } finally {
                            is.close();
                            baf.close();
                        }
                        part.renameTo(file);
                    }
                    // Touching the modification time records the latest use of this cache file.
                    file.setLastModified(System.currentTimeMillis());

                    player = MediaPlayer.create(GlobalApplication.appContext, Uri.fromFile(file));
                    // When the clip ends on its own, this stops the ticker and reports completion
                    // to whatever listener the item has at that moment.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            audioTimer.cancel();
                            AudioItemListener l = getListner();
                            if (l != null) {
                                l.onAudioCompleted(AudioItem.this);
                            }
                        }
                    });
                    // Set before start so that isPlaying and the stop path see this item as the
                    // owner.
                    currentPlaying = AudioItem.this;

                    startPlayback();
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }

            private void startPlayback() {
                player.start();

                final int totalDuration = player.getDuration();
                // The timer ticks about 100 times over the clip; an 11000 ms clip ticks every 110
                // ms.
                int updateTime = totalDuration / 100;
                Logger2.log("duration: " + totalDuration + ", updateTime: " + updateTime);

                audioTimer = new Timer();
                audioTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        GlobalApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Ends the ticker once the player is gone or stopped; an
                                    // exception from querying the player is treated the same way.
                                    if (player == null || !player.isPlaying()) {
                                        audioTimer.cancel();
                                        return;
                                    }
                                } catch (Exception e) {
                                    audioTimer.cancel();
                                    return;
                                }
                                int currentPosition = player.getCurrentPosition();
                                // Percent of the clip played: 5500 of 11000 ms gives 50.
                                final int progress = (int) (100.0f * currentPosition / totalDuration);
                                Logger2.log("currentPosition: " + currentPosition
                                        + ", progress: " + progress);

                                AudioItemListener listener = getListner();
                                if (listener != null) {
                                    listener.onAudioProgress(AudioItem.this, progress);
                                }
                            }
                        });
                    }
                }, 0, updateTime);

                // The start is reported on the main thread, like progress.
                GlobalApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AudioItemListener listener = getListner();
                        if (listener != null) {
                            listener.onAudioStarted(AudioItem.this);
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * Returns null when no listener was set or when the listener has been garbage-collected.
     */
    public AudioItemListener getListner() {
        if (listenerRef != null) {
            return listenerRef.get();
        } else {
            return null;
        }
    }

    /**
     * A null argument detaches the listener; otherwise the listener first gives up its previous
     * item.
     */
    public void setListener(AudioItemListener listener) {
        if (listener == null) {
            listenerRef = null;
        } else {
            listener.setAudioItem(this);
            listenerRef = new WeakReference<>(listener);
        }
    }

    public boolean isPlaying() {
        // True only if the shared player is playing and holds this item's clip. Any exception from
        // the player reads as not playing.
        try {
            return player != null && player.isPlaying() && currentPlaying == this;
        } catch (Exception e) {
            return false;
        }
    }

    public int getProgress() {
        // Uses the stored duration, not the player's: 5500 ms into an 11000 ms item gives 50.
        return (int) (player.getCurrentPosition() * 100.0f / duration);
    }

    /**
     * Base for views that follow one item at a time; each listener remembers the item it serves.
     */
    public static abstract class AudioItemListener {
        AudioItem audioItem;

        private void setAudioItem(AudioItem audioItem) {
            // The old item is left alone once another listener has taken it over.
            if (this.audioItem != null && this.audioItem.getListner() == this) {
                this.audioItem.setListener(null);
            }
            this.audioItem = audioItem;
        }

        public abstract void onAudioProgress(AudioItem audioItem, int progress);

        public abstract void onAudioCompleted(AudioItem audioItem);

        public abstract void onAudioStarted(AudioItem audioItem);
    }
}
