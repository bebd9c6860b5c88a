/*
 * Deletes a local thread and reports it to the server on a worker thread, delivering every
 * listener callback on the main looper. deleteThread looks up the thread and calls onSuccess
 * before deleting it locally. reportThread then posts a ReportRequest to /report and forwards the
 * server reply, or a local "not_connected" or "error" result, through onResult. A missing thread
 * yields only onResult with "fail".
 */
package net.valrivio.sail.request;

import android.os.Handler;
import android.os.Looper;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.data.User;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.JsonUtils;

import org.json.JSONObject;

/**
 * Delete a thread.
 */
public class ThreadDeleter {
    /**
     * onSuccess fires once the thread is found, before the local delete and report; onResult
     * carries the final or failure outcome.
     */
    public interface ThreadActionListener {
        void onSuccess();
        void onResult(JSONObject result);
    }

    private long threadId;
    /**
     * Forwarded unchanged as the type parameter of the report.
     */
    private int reportType;

    public ThreadDeleter(long thread_id, int reportType) {
        this.reportType = reportType;
        this.threadId  = thread_id;
    }

    public void deleteThread(final ThreadActionListener listener) {
        // Bound to the main looper, so callbacks reach the UI thread from whatever thread
        // deleteThread is called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final MessageThread mt = MessageDatabase.getMessageThread(threadId);
                if (mt == null) {
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(JsonUtils.buildJson("result", "fail"));
                            }
                        });
                    }
                    return;
                }

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                }

                // The recipient id is read before deleting, so it can still be reported and have
                // its notification cleared.
                long toId = mt.to_id;
                MessageDatabase.deleteThread(threadId, false, true);

                reportThread(toId, threadId, reportType, listener);

                // Notifications are cleared only for positive recipient ids.
                if (toId > 0) {
                    GlobalApplication.clearUserNotification(toId);
                }
            }
        }.start();
    }

    /**
     * Without a stored user nothing is sent and the listener gets "not_connected". With a null
     * listener both Volley callbacks are null, so the report is sent and its outcome ignored.
     */
    private static void reportThread(long targetId, long threadId, int reportType, final ThreadActionListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());

        final User u = UserPrefs.getInstance().getUser();
        if (!u.isExist) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(JsonUtils.buildJson("result", "not_connected"));
                    }
                });
            }
            return;
        }

        new ReportRequest(targetId, threadId, reportType).execute(
                listener == null ? null : new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject o) {
                        deliver(o);
                    }

                    // Posts the server reply to the main thread unchanged.
                    public void deliver(final JSONObject o) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(o);
                            }
                        });
                    }
                },
                listener == null ? null : new com.android.volley.Response.ErrorListener() {
                    // Any Volley failure becomes a local "error" result, and the error details are
                    // dropped.
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(JsonUtils.buildJson("result", "error"));
                            }
                        });
                    }
                });
    }

    /**
     * Posts target id, report type and thread id to /report.
     */
    private static class ReportRequest extends PathRequest {
        ReportRequest(long targetId, long threadId, int type) {
            putParam("target_id", targetId);
            putParam("type", type);
            putParam("thread_id", threadId);
        }

        @Override
        protected String getPath() {
            return "/report";
        }
    }

}
