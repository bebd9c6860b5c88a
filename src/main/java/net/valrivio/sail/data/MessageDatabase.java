/*
 * Keeps a local SQLite store of message rows and per-thread summary rows. It mirrors the summaries
 * in an in-memory map keyed by thread id, and keeps a set of the thread ids that hold unread
 * messages. init opens the database once and fills both caches, and every query or write in the
 * class goes through it. Most mutators change the caches at once on the caller's thread and queue
 * the matching write on one background thread, so writes land in call order while cache readers
 * see changes immediately. Schema upgrades run as chained ALTER statements whose failures are
 * logged and skipped.
 */
package net.valrivio.sail.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.request.DeleteThreadRequest;

/**
 * Used only through static members; the private constructor is called lazily by init, which keeps
 * a single helper and a single open connection.
 */
public class MessageDatabase extends SQLiteOpenHelper
{
    /**
     * Created at most once, by init, under the class lock.
     */
    private static MessageDatabase dbHelper;
    /**
     * Shared writable connection; init reopens it whenever it is null or closed.
     */
    private static SQLiteDatabase db;
    /**
     * A single worker thread, so queued tasks run strictly in submission order; a thread update
     * queued after a message insert never overtakes it.
     */
    private static ExecutorService exe = Executors.newSingleThreadExecutor();

    /**
     * Ids of threads that still have at least one unread message not written with writer_id -1;
     * filled by init and kept current by the add, read and delete methods.
     */
    private static final HashSet<Long> UNREAD_SET = new HashSet<>();
    /**
     * Cache of every messagethread row keyed by thread_id; list and count queries read from here,
     * not from the database.
     */
    private static final LongSparseArray<MessageThread> THREAD_LIST = new LongSparseArray<>();

    /**
     * Orders threads by category_id descending, then by last_time descending; for example, a
     * category 100 thread sorts before any category 0 thread, and within one category the newest
     * comes first.
     */
    private static final Comparator<MessageThread> GET_THREAD_LIST_COMPARATOR = new Comparator<MessageThread>() {
        @Override
        public int compare(MessageThread o1, MessageThread o2) {
            // Arguments are swapped on purpose to get descending order.
            int result = intcompare(o2.category_id, o1.category_id);
            if(result == 0) {
                return longcompare(o2.last_time, o1.last_time);
            }
            return result;
        }

        // Returns -1, 0 or 1, the same result as Integer.compare.
        private int intcompare(int x, int y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
        private int longcompare(long x, long y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
    };

    /**
     * Uses the application context, so the helper does not hold on to any Activity.
     */
    private MessageDatabase() {
        super(GlobalApplication.appContext, Database.DB_NAME, null, Database.DB_VERSION);
    }

    /**
     * Runs only when no database file exists yet; creates both tables and the thread/time index.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createTables(db, false);
    }

    /**
     * The index makes the per-thread queries ordered by creation_time cheap. Each statement goes
     * through execSQL, so a failure is logged and the remaining statements still run.
     */
    private void createTables(final SQLiteDatabase db, final boolean drop) {
        execSQL(db, Database.MessageDB.CREATE_QUERY);
        execSQL(db, Database.MessageThreadDB.CREATE_QUERY);
        execSQL(db, "CREATE INDEX msg_index3 ON message(thread_id ASC, creation_time DESC)");
    }

    /**
     * Picks the upgrade path from oldVersion alone; every path ends at the current schema by
     * sharing doUpgrade's fall-through chain.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger2.log("DB onUpgrade: from " + oldVersion + " to " + newVersion);
        // Version 1 data is discarded: both tables are dropped and rebuilt empty.
        if(oldVersion == 1) {
            fromVer1(db);
        } else if(oldVersion == 2) {
            fromVer2(db);
        } else if(oldVersion == 3) {
            fromVer3(db);
        } else if(oldVersion > 3) {
            doUpgrade(db, oldVersion);
        }
    }

    /**
     * The cases deliberately have no break, so entry at any version runs every later step. For
     * example, oldVersion 7 adds category_id, ship_type, me_read_time and other_read_time, then
     * creates the index.
     */
    private void doUpgrade(SQLiteDatabase db, int oldVersion) {
        switch(oldVersion) {
            // Versions 4 and 5 share the first step, the is_protected column.
            case 4:
            case 5:
                execSQL(db, "ALTER TABLE messagethread ADD COLUMN is_protected INTEGER DEFAULT 0");
            case 6:
                execSQL(db, "ALTER TABLE messagethread ADD COLUMN is_to_bits INTEGER DEFAULT 0");
            case 7:
                execSQL(db, "ALTER TABLE messagethread ADD COLUMN category_id INTEGER DEFAULT 0");
            case 8:
                execSQL(db, "ALTER TABLE messagethread ADD COLUMN ship_type INTEGER DEFAULT 0");
            case 9:
                execSQL(db, "ALTER TABLE messagethread ADD COLUMN me_read_time INTEGER DEFAULT 0");
                execSQL(db, "ALTER TABLE messagethread ADD COLUMN other_read_time INTEGER DEFAULT 0");
            // The index created here matches the one in createTables, so upgraded and fresh
            // databases end up with the same index.
            case 10:
                execSQL(db, "CREATE INDEX msg_index3 ON message(thread_id ASC, creation_time DESC)");
            default:
                break;
        }
    }

    /**
     * Swallows every Throwable after logging, so one failing statement (such as adding a column
     * that already exists) never aborts an upgrade or table creation.
     */
    private static void execSQL(SQLiteDatabase db, String sql) {
        if(Logger2.DEBUG) Logger2.log("sql: " + sql);
        try {
            db.execSQL(sql);
        } catch(Throwable e) {
            Logger2.logError(e);
        }
    }

    /**
     * Drops first so that createTables does not meet existing tables.
     */
    private void fromVer1(SQLiteDatabase db) {
        execSQL(db, "DROP TABLE IF EXISTS message");
        execSQL(db, "DROP TABLE IF EXISTS messagethread");
        createTables(db, true);
    }

    /**
     * Rewrites last_type 4 rows to 2 before adding the columns that versions 2 and 3 lack.
     */
    private void fromVer2(SQLiteDatabase db) {
        execSQL(db, "UPDATE messagethread SET last_type = 2 WHERE last_type = 4");
        execSQL(db, "ALTER TABLE message ADD COLUMN translated TEXT");
        execSQL(db, "ALTER TABLE messagethread ADD COLUMN title TEXT");
        doUpgrade(db, 4); // as if "from version 4 to 5"
    }

    /**
     * Version 3 already has the translated column, so only title is added before joining the
     * common chain.
     */
    private void fromVer3(SQLiteDatabase db) {
        execSQL(db, "ALTER TABLE messagethread ADD COLUMN title TEXT");
        doUpgrade(db, 4); // as if "from version 4 to 5"
    }

    /**
     * Lazily opens the shared connection and, on each fresh open, reloads both caches from disk.
     * Callers on any thread use the return value; the class lock keeps two callers from opening at
     * once.
     */
    public static SQLiteDatabase init() {
        synchronized (MessageDatabase.class) {
            // A connection that exists but is closed is closed again and replaced.
            if(db == null || !db.isOpen()) {
                if(db != null) db.close();
                if(dbHelper == null) dbHelper = new MessageDatabase();
                try {
                    // Creates or upgrades the schema through onCreate/onUpgrade on first open.
                    db = dbHelper.getWritableDatabase();
                    // Cleared before reloading so that a reopen does not keep threads deleted from
                    // disk.
                    THREAD_LIST.clear();
                    Cursor cursor = db.query("messagethread", Database.MessageThreadDB.ALL_COLUMNS, null, null, null, null, null);
                    while(cursor.moveToNext()) {
                        MessageThread thread = Database.MessageThreadDB.getMessageThread(cursor);
                        // Only logs the row for that one id; the loading does not depend on it.
                        if(thread.thread_id == 282120762) {
                            Logger2.log("mt=> " + thread);
                        }
                        THREAD_LIST.put(thread.thread_id, thread);
                    }
                    cursor.close();
                    // load unread_thread_list
                    UNREAD_SET.clear();
                    // Each unread message row adds its thread id; rows with writer_id -1 are
                    // excluded, and duplicates collapse in the set.
                    cursor = db.rawQuery("SELECT `thread_id` FROM `message` WHERE `is_read` = 0 AND `writer_id` != -1", null);
                    while(cursor.moveToNext()) {
                        UNREAD_SET.add(cursor.getLong(cursor.getColumnIndex("thread_id")));
                    }
                    cursor.close();
                    // Ids are collected first and deleted afterwards, because deleteThread removes
                    // from UNREAD_SET and changing the set while iterating it would throw.
                    ArrayList<Long> removeList = new ArrayList<Long>();
                    for(Long id : UNREAD_SET) {
                        if(THREAD_LIST.get(id) == null) {
                            removeList.add(id);
                        }
                    }
                    // Unread ids that have no thread row have their messages removed. The deletion
                    // is queued, and the queued task calls init again, which returns at once
                    // because the connection is now open.
                    for(Long id : removeList) {
                        deleteThread(id, false, false);
                    }
                } catch(Exception e) {
                    Logger2.logError(e);
                    Toaster.show("DB 에러가 발생했습니다. 앱을 종료 후 다시 시작해주세요. [" + e.toString() + "]", Toast.LENGTH_SHORT);
                }
                // Still reached after a caught failure; db keeps whatever value it had, which
                // stays null if opening failed.
                return db;
            } else {
                return db;
            }
        }
    }

    /**
     * Each error is logged and not rethrown. Queued tasks that run later call init, which reopens
     * the connection.
     */
    public static void closeDB() {
        try {
            if(db != null) db.close();
            if(dbHelper != null) dbHelper.close();
        } catch(Throwable e) {
            Logger2.logError(e);
        }
    }

    /**
     * Qualifies every column with the table name; join("message", {"_id", "thread_id"}) gives
     * "message._id, message.thread_id".
     */
    private static String join(String table, String[] columns) {
        return table + "." + TextUtils.join(", " + table + ".", columns);
    }

    /**
     * Runs the task on the database's own thread, after every write queued before it.
     */
    public static void runAfterWrites(Runnable task) {
        exe.execute(task);
    }

    /**
     * Drops the id from the unread set right away so counts update before the queued write marks
     * every message of the thread as read.
     */
    public static void readThread(final long threadId) {
        UNREAD_SET.remove(threadId);
        exe.execute(() -> {
            final SQLiteDatabase db = init();
            final ContentValues values = new ContentValues(1);
            values.put("is_read", 1);
            db.update("message", values, "`thread_id` = ?", new String[]{""+ threadId});
        });
    }

    /**
     * Works on a copy, so sorting and filtering never touch the cache. Threads with thread_id <= 0
     * and protected threads are left out.
     */
    public static ArrayList<MessageThread> getRemovableThreadList() {
        final ArrayList<MessageThread> result = new ArrayList<>(THREAD_LIST.size());
        for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
            result.add(THREAD_LIST.valueAt(i));
        }
        // Uses the iterator's remove, because removing through the list while iterating it would
        // throw.
        for(Iterator<MessageThread> it = result.iterator() ; it.hasNext() ;) {
            MessageThread m = it.next();
            if(m.thread_id <= 0 || m.is_protected) {
                it.remove();
            }
        }
        Collections.sort(result, GET_THREAD_LIST_COMPARATOR);
        return result;
    }

    /**
     * Counts only thread ids above zero, the same filter getThreadList applies.
     */
    public static int getThreadCount() {
        int result = 0;
        for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
            MessageThread m = THREAD_LIST.valueAt(i);
            if(m != null && m.thread_id > 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Counts threads with a positive id and category_id 100.
     */
    public static int getFavoriteThreadCount() {
        int result = 0;
        for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
            MessageThread m = THREAD_LIST.valueAt(i);
            if(m != null && m.thread_id > 0 && m.category_id == 100) {
                result++;
            }
        }
        return result;
    }

    /**
     * Same filter as getThreadCount plus a null check, sorted by category then recency.
     */
    public static ArrayList<MessageThread> getThreadList() {
        final ArrayList<MessageThread> result = new ArrayList<>(THREAD_LIST.size());
        for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
            result.add(THREAD_LIST.valueAt(i));
        }
        for(Iterator<MessageThread> it = result.iterator() ; it.hasNext() ;) {
            MessageThread m = it.next();
            if(m == null || m.thread_id <= 0) {
                it.remove();
            }
        }
        Collections.sort(result, GET_THREAD_LIST_COMPARATOR);
        return result;
    }

    /**
     * Null or empty input is a no-op.
     */
    public static void addUnreadMessages(ArrayList<Message> messages) {
        if(messages == null || messages.size() == 0) return;
        for(Message m : messages) {
            UNREAD_SET.add(m.thread_id);
            // Forced to unread before storing, so the row is counted again in UNREAD_SET on the
            // next init.
            m.is_read = false;
            addMessage(m);
        }
    }

    /**
     * Counts threads, not messages: a thread with five unread messages adds one.
     */
    public static int getUnreadThreadCount() {
        return UNREAD_SET.size();
    }

    /**
     * Result order follows HashSet iteration, not recency. As a side effect, ids with no cached
     * thread are removed from UNREAD_SET.
     */
    public static ArrayList<MessageThread> getUnreadThreads() {
        final ArrayList<MessageThread> result = new ArrayList<>();
        final HashSet<Long> removable = new HashSet<>();
        for(Long id : UNREAD_SET) {
            if(THREAD_LIST.get(id) != null) {
                result.add(THREAD_LIST.get(id));
            } else {
                Logger2.logError("?? id(" + id + ") is in unread_set, but not in thread_list");
                removable.add(id);
            }
        }
        // Removed after the loop, because removing inside the for-each would throw.
        if(removable.size() > 0) {
            UNREAD_SET.removeAll(removable);
        }
        return result;
    }

    /**
     * Reads only the cache; returns null for an unknown id.
     */
    public static MessageThread getMessageThread(final long threadId) {
        return THREAD_LIST.get(threadId);
    }

    /**
     * Never returns null; with no stored messages it returns a fresh Message, so callers test its
     * fields instead.
     */
    public static Message getLastMessage(final long threadId) {
        final ArrayList<Message> list = getRecentMessageList(threadId, 1);
        if(list.size() == 1) return list.get(0);
        return new Message();
    }

    /**
     * Returns the newest limit messages in oldest-to-newest order. The limit is concatenated into
     * the SQL, so it must be a plain int.
     */
    public static ArrayList<Message> getRecentMessageList(final long threadId, int limit) {
        final SQLiteDatabase db = init();
        final Cursor cursor = db.rawQuery("SELECT " + join("message", Database.MessageDB.ALL_COLUMNS) + " FROM `message` WHERE `thread_id` = ? ORDER BY `creation_time` DESC LIMIT " + limit, new String[]{"" + threadId});
        ArrayList<Message> result = new ArrayList<>();
        // The query yields rows newest first, and walking the cursor backward reverses them.
        // Example: times 10, 20, 30, 40 with limit 3 give 40, 30, 20 from the query and a list of
        // 20, 30, 40.
        if(cursor.moveToLast()) {
            do {
                result.add(Database.MessageDB.getMessage(cursor));
            } while(cursor.moveToPrevious());
        }
        cursor.close();
        return result;
    }

    /**
     * Loads the whole thread in ascending creation_time order; for large threads the cursor
     * variant avoids building the list.
     */
    public static ArrayList<Message> getMessageList(final long threadId) {
        final ArrayList<Message> result = new ArrayList<>();
        final Cursor cursor = getMessageListCursor(threadId);
        if(cursor.moveToFirst()) {
            do {
                result.add(Database.MessageDB.getMessage(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor getMessageListCursor(final long threadId) {
        final SQLiteDatabase db = init();
        return db.rawQuery("SELECT " + join("message", Database.MessageDB.ALL_COLUMNS) + " FROM `message` WHERE `thread_id` = ? ORDER BY `creation_time` ", new String[]{"" + threadId});
    }

    /**
     * Changes the cached last_type at once, persists it on the worker, sets it again afterwards
     * and then posts a list-changed event. The event is posted even when the write failed.
     */
    public static void markThreadAs(final long threadId, final int type) {
        if(THREAD_LIST.get(threadId) != null) {
            THREAD_LIST.get(threadId).last_type = type;
        }
        exe.execute(() -> {
            try {
                SQLiteDatabase db = init();
                ContentValues values = new ContentValues(1);
                values.put("last_type", type);
                db.update("messagethread", values, "`thread_id` = ?", new String[]{"" + threadId});
            } catch(Throwable e) {
                Logger2.logError(e);
            }
            if(THREAD_LIST.get(threadId) != null) {
                THREAD_LIST.get(threadId).last_type = type;
            }
            GlobalApplication.postEvent(new ThreadListChangedEvent());
        });
    }

    /**
     * Runs synchronously on the caller's thread and matches by _id, so m must already have been
     * inserted; errors are logged, not thrown.
     */
    public static void updateMessage(final Message m) {
        try {
            init().update("message", Database.MessageDB.getContentValues(m), "_id = ?", new String[] {"" + m._id});
        } catch(Throwable e) {
            Logger2.logError(e);
        }
    }

    /**
     * A message counts as a duplicate if a row has the same thread, creation_time and writer, or
     * if the thread's newest row has the same writer and text. For example, resending the last
     * text with a new time is still a duplicate.
     */
    private static boolean hasSameMessage(Message m) {
        final SQLiteDatabase db = init();
        boolean hasSameMessage = false;
        try {
            final Cursor cursor = db.rawQuery("SELECT " + join("message", Database.MessageDB.ALL_COLUMNS) + " FROM `message`"
                    + " WHERE `thread_id` = ? AND `creation_time` = ? AND `writer_id` = ? ",
                    new String[]{"" + m.thread_id, "" + m.creation_time, "" + m.writer_id});
            // Only whether a row exists matters, not its content.
            hasSameMessage = cursor.moveToFirst();
            cursor.close();
        } catch(Exception e) {
            hasSameMessage = true;
            return hasSameMessage;
        }
        if(!hasSameMessage) {
            Message lastMsg = getLastMessage(m.thread_id);
            // The text check applies only when the exact-match query found nothing.
            hasSameMessage = lastMsg != null && lastMsg.writer_id == m.writer_id && lastMsg.message != null && lastMsg.message.equals(m.message);
        }
        return hasSameMessage;
    }

    /**
     * Inserts synchronously without touching the thread cache or row; m._id receives the new row
     * id, or -1 if insert fails.
     */
    public static void addDeleteReason(final Message m) {
        ContentValues values = Database.MessageDB.getContentValues(m);
        final SQLiteDatabase db = init();
        m._id = db.insert("message", null, values);
    }

    /**
     * Updates the thread cache on the caller's thread and queues the inserts, so m._id is set only
     * once the worker has run.
     */
    public static void addMessage(final Message m) {
        final MessageThread messageThread = THREAD_LIST.get(m.thread_id);
        if(messageThread == null) {
            // new thread
            final MessageThread thread = new MessageThread();
            thread.last_time = m.creation_time;
            thread.last_message = m.getDisplayMessage();
            thread.thread_id = m.thread_id;
            thread.locale = m.locale;
            thread.is_man = m.is_man;
            thread.ship_type = m.ship_type;
            // Thread ids 0 through 1000 always start in the waiting state, whatever the writer.
            if(m.thread_id >= 0 && m.thread_id <= 1000) {
                thread.last_type = MessageThread.TYPE_WAIT_REPLY;
            } else if(m.writer_id == -1) {
                thread.last_type = MessageThread.TYPE_SENT_TO_RANDOM;
            } else {
                thread.to_id = m.writer_id;
                thread.last_type = MessageThread.TYPE_TIME_TO_REPLY;
            }
            thread.is_to_bits = m.is_to_bits;
            THREAD_LIST.put(m.thread_id, thread);
            // The new-thread path inserts without a duplicate check, message first, then the
            // thread row, in one task.
            exe.execute(() -> {
                ContentValues values = Database.MessageDB.getContentValues(m);
                final SQLiteDatabase db = init();
                m._id = db.insert("message", null, values);
                values = Database.MessageThreadDB.getContentValues(thread);
                db.insert("messagethread", null, values);
            });
        } else {
            // Same object as messageThread; the lookup is repeated.
            MessageThread messageThread1 = THREAD_LIST.get(m.thread_id);
            messageThread1.is_to_bits = m.is_to_bits;
            messageThread1.ship_type = m.ship_type;
            // Only a newer message replaces the summary, so an older message arriving late leaves
            // last_message and last_time as they were.
            if(messageThread1.last_time < m.creation_time) {
                messageThread1.last_time = m.creation_time;
                messageThread1.last_message = m.getDisplayMessage();
                if(m.writer_id == -1) {
                    messageThread1.last_type = MessageThread.TYPE_WAIT_REPLY;
                } else {
                    messageThread1.to_id = m.writer_id;
                    messageThread1.is_man = m.is_man;
                    messageThread1.locale = m.locale;
                    messageThread1.last_type = MessageThread.TYPE_TIME_TO_REPLY;
                }
            }
            // Overrides whatever the block above chose for ids 0 through 1000.
            if(m.thread_id >= 0 && m.thread_id <= 1000) {
                messageThread1.last_type = MessageThread.TYPE_WAIT_REPLY;
            }
            // The duplicate check runs on the worker, after every earlier queued insert, so it
            // sees them.
            exe.execute(() -> {
                if(hasSameMessage(m)) return;
                ContentValues values = Database.MessageDB.getContentValues(m);
                final SQLiteDatabase db = init();
                m._id = db.insert("message", null, values);
            });
            // Queued after the insert task, so the single worker writes the message before the
            // thread row.
            updateThread(messageThread1);
        }
    }

    /**
     * Synchronous counterpart of addMessage for callers holding an open transaction on this
     * thread; the message insert joins that transaction. Every error is logged and swallowed.
     */
    private static void addMessageInternal(final Message m) {
        try {
            // Duplicates are dropped before any cache change.
            if(hasSameMessage(m)) return;
            ContentValues values = Database.MessageDB.getContentValues(m);
            final SQLiteDatabase db = init();
            m._id = db.insert("message", null, values);
            // Reached only after the insert, so for an existing thread the newest row already
            // includes m when it is the latest.
            MessageThread messageThread = getMessageThread(m.thread_id);
            if(messageThread == null) {
                // new thread
                final MessageThread finalTh = new MessageThread();
                finalTh.last_time = m.creation_time;
                finalTh.last_message = m.getDisplayMessage();
                finalTh.thread_id = m.thread_id;
                finalTh.locale = m.locale;
                finalTh.is_man = m.is_man;
                finalTh.ship_type = m.ship_type;
                if(m.thread_id >= 0 && m.thread_id <= 1000) {
                    finalTh.last_type = MessageThread.TYPE_WAIT_REPLY;
                } else if(m.writer_id == -1) {
                    finalTh.last_type = MessageThread.TYPE_SENT_TO_RANDOM;
                } else {
                    finalTh.to_id = m.writer_id;
                    finalTh.last_type = MessageThread.TYPE_TIME_TO_REPLY;
                }
                finalTh.is_to_bits = m.is_to_bits;
                THREAD_LIST.put(m.thread_id, finalTh);

                exe.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues values = Database.MessageThreadDB.getContentValues(finalTh);
                        final SQLiteDatabase db = init();
                        db.insert("messagethread", null, values);
                    }
                });
            } else {
                messageThread.is_to_bits = m.is_to_bits;
                // Rebuilds the summary from the newest stored row, not from m, so an older m does
                // not overwrite a newer summary.
                final Message lastMsg = getLastMessage(m.thread_id);
                messageThread.last_time = lastMsg.creation_time;
                messageThread.last_message = lastMsg.getDisplayMessage();
                messageThread.ship_type = m.ship_type;
                // Copies the id back from the stored row; if the lookup found no row this takes
                // the fresh Message's value.
                messageThread.thread_id = lastMsg.thread_id;
                // Both branches set the waiting state; only the else branch copies the partner
                // fields.
                if(m.thread_id >= 0 && m.thread_id <= 1000) {
                    messageThread.last_type = MessageThread.TYPE_WAIT_REPLY;
                } else if(lastMsg.writer_id == -1) {
                    messageThread.last_type = MessageThread.TYPE_WAIT_REPLY;
                } else {
                    messageThread.to_id = lastMsg.writer_id;
                    messageThread.is_man = lastMsg.is_man;
                    messageThread.locale = lastMsg.locale;
                    messageThread.last_type = MessageThread.TYPE_TIME_TO_REPLY;
                }
                updateThread(messageThread);
            }
        } catch(Throwable e) {
            Logger2.logError(e);
        }
    }

    /**
     * Replaces the cache entry at once, then queues a row update. An update touches no rows when
     * the thread row was never inserted.
     */
    public static void updateThread(final MessageThread mt) {
        THREAD_LIST.put(mt.thread_id, mt);
        // Failures are logged; the cache keeps the new values either way.
        exe.execute(new Runnable() {
            @Override
            public void run() {
                final ContentValues values = Database.MessageThreadDB.getContentValues(mt);
                final SQLiteDatabase db = init();
                try {
                    db.update("messagethread", values, "`thread_id` = ?", new String[]{"" + mt.thread_id});
                } catch(Exception e) {
                    Logger2.logError(e);
                }
            }
        });
    }

    /**
     * Removes the thread from both caches at once, optionally asks the server to delete it and
     * notifies the UI, then queues removal of its messages and thread row.
     */
    public static void deleteThread(final long thread_id, final boolean deleteOnServer, final boolean notifyUi) {
        THREAD_LIST.remove(thread_id);
        UNREAD_SET.remove(thread_id);
        // Passing false keeps the delete local, as init does for orphan unread ids.
        if(deleteOnServer) {
            (new DeleteThreadRequest(thread_id, null)).execute(null, null);
        }
        if(notifyUi) {
            GlobalApplication.appContext.sendBroadcast(new Intent("net.valrivio.sail.HOME_UI"));
            GlobalApplication.postEvent(new ThreadListChangedEvent());
        }
        // Messages are deleted before the thread row in the same task, so the worker never leaves
        // messages without their thread row.
        exe.execute(new Runnable() {
            @Override
            public void run() {
                final SQLiteDatabase db = init();
                db.delete("message", "`thread_id` = ?", new String[]{"" + thread_id});
                db.delete("messagethread", "`thread_id` = ?", new String[]{"" + thread_id});
                // Runs on the worker, after the rows are gone.
                UserPrefs.getInstance().clearLastRequest(thread_id);
            }
        });
    }

    /**
     * Full delete: server request plus UI broadcast and event.
     */
    public static void deleteThread(final long thread_id) {
        deleteThread(thread_id, true, true);
    }

    /**
     * With no protected thread, wipes both tables through deleteRealAllMessages; otherwise deletes
     * every unprotected thread one by one and keeps the protected ones.
     */
    public static void deleteAllMessages() {
        final ArrayList<MessageThread> removables = new ArrayList<>(THREAD_LIST.size());
        boolean hasProtectedThread = false;
        for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
            removables.add(THREAD_LIST.valueAt(i));
        }
        for(MessageThread mt : removables) {
            if (mt.is_protected) {
                hasProtectedThread = true;
                break;
            }
        }
        // The loop above stops at the first protected thread, so this only says whether one
        // exists.
        if(!hasProtectedThread) {
            deleteRealAllMessages();
        } else {
            // Removes protected threads from the copy so that only unprotected ones reach
            // deleteMessageList.
            for(Iterator<MessageThread> it = removables.iterator() ; it.hasNext() ; ) {
                if(it.next().is_protected) it.remove();
            }
            deleteMessageList(removables);
        }
    }

    /**
     * Deletes each thread locally without its own server call or notification, then sends one
     * batched server request and notifies the UI once.
     */
    public static void deleteMessageList(ArrayList<MessageThread> threds) {
        for(MessageThread mt : threds) {
            deleteThread(mt.thread_id, false, false);
        }
        // Built from the same list, so the server sees exactly the threads removed locally.
        new DeleteThreadRequest(threds).execute(null, null);

        GlobalApplication.appContext.sendBroadcast(new Intent("net.valrivio.sail.HOME_UI"));
        GlobalApplication.postEvent(new ThreadListChangedEvent());
    }

    /**
     * Keeps the newest numToRemain messages of a thread and deletes older rows; it runs
     * synchronously. Example: times 10, 20, 30 with numToRemain 2 give a cutoff of 20, so only 10
     * is deleted.
     */
    public static void deleteOldMessages(long threadId, int numToRemain) {
        SQLiteDatabase db = init();
        Cursor cursor = db.rawQuery("SELECT " + join("message", Database.MessageDB.ALL_COLUMNS)
                + " FROM `message` WHERE `thread_id` = ?"
                + " ORDER BY `creation_time` DESC LIMIT " + numToRemain,
                new String[]{""+threadId});
        Message lastMsg = null;
        // The last row is the oldest one kept. With no rows, including when numToRemain is 0,
        // nothing is deleted.
        if(cursor.moveToLast()) {
            lastMsg = Database.MessageDB.getMessage(cursor);
        }
        cursor.close();
        // The comparison is strict, so rows sharing the cutoff time all survive and the count can
        // exceed numToRemain.
        if(lastMsg != null) {
            db.delete("message", "`thread_id` = " + threadId
                    + "  AND `creation_time` < " + lastMsg.creation_time, null);
        }
    }

    /**
     * Empties both tables synchronously, clears per-thread request prefs from the cached ids,
     * empties both caches and sends one server request with -100L.
     */
    public static void deleteRealAllMessages() {
        SQLiteDatabase db = init();
        db.delete("message", null, null);
        db.delete("messagethread", null, null);
        // Reads the cache before it is cleared below; that order is required to know which ids to
        // clear.
        for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
            long id = THREAD_LIST.keyAt(i);
            UserPrefs.getInstance().clearLastRequest(id);
        }
        THREAD_LIST.clear();
        UNREAD_SET.clear();
        new DeleteThreadRequest(-100L, null).execute(null, null);
    }

    /**
     * Recomputes last_type and last_message for every cached thread from its newest stored
     * message, in one transaction under the class lock. Memory and disk are updated together.
     */
    public static void updateThreadType() {
        synchronized (MessageDatabase.class) {
            final SQLiteDatabase db = init();
            try {
                // A single transaction makes the per-thread updates one commit instead of one per
                // row.
                db.beginTransaction();
                final SQLiteStatement stmt = db.compileStatement("UPDATE messagethread SET last_type = ?, last_message = ? WHERE thread_id = ?");
                for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
                    final MessageThread mt = THREAD_LIST.valueAt(i);
                    // Threads below 1000 and threads already marked deleted keep their stored
                    // state.
                    if(mt.thread_id < 1000) continue;
                    if(mt.last_type == MessageThread.TYPE_DELETED) continue;
                    final Message m = getLastMessage(mt.thread_id);
                    if(m.thread_id == 0) continue; // 메시지가 없으면 그대로 둡니다.
                    mt.last_message = m.getDisplayMessage();
                    // An own message (writer_id -1) with no partner means sent to random, an own
                    // message with a partner means waiting, and anything else means time to reply.
                    if(m.writer_id == -1 && mt.to_id == 0) mt.last_type = MessageThread.TYPE_SENT_TO_RANDOM;
                    else if(m.writer_id == -1) mt.last_type = MessageThread.TYPE_WAIT_REPLY;
                    else mt.last_type = MessageThread.TYPE_TIME_TO_REPLY;
                    Logger2.log("id: " + mt.thread_id + ", type: " + mt.last_type + ", msg: " + mt.last_message);
                    // The compiled statement is reused for every thread, so old bindings are
                    // cleared first.
                    stmt.clearBindings();
                    stmt.bindLong(1, mt.last_type);
                    stmt.bindString(2, mt.last_message);
                    stmt.bindLong(3, mt.thread_id);
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies a batch of thread states in one transaction: stores last_type and is_to_bits,
     * mirrors them into the cache, and when the local newest message disagrees with the new state,
     * inserts a synthetic message built from the thread's last fields.
     */
    public static void updateThreadType(final ArrayList<MessageThread> threads) {
        final SQLiteDatabase db = init();
        db.beginTransaction();
        try {
            for(MessageThread mt : threads) {
                ContentValues values = new ContentValues(2);
                values.put("last_type", mt.last_type);
                values.put("is_to_bits", mt.is_to_bits);
                // The thread id is concatenated into the where clause; it is a long, so no quoting
                // is needed.
                db.update("messagethread", values, "thread_id = " + mt.thread_id, null);

                // Threads not in the cache are updated on disk only.
                if(THREAD_LIST.get(mt.thread_id) != null) {
                    final MessageThread mt1 = THREAD_LIST.get(mt.thread_id);
                    mt1.last_type = mt.last_type;
                    mt1.is_to_bits = mt.is_to_bits;
                    if(mt.last_type != MessageThread.TYPE_DELETED && (mt.last_message != null && mt.last_message.length() > 0)) {
                        mt1.last_message = Message.getDisplayMessage(mt.last_message);
                    }
                }

                // Without a time and text there is nothing to build a message from, so only the
                // column update applies.
                if(mt.last_time == 0 || mt.last_message == null || mt.last_message.length() == 0) continue;
                // The state says the other side spoke last but the stored newest message is our
                // own, so a message from to_id is added.
                if(mt.last_type == MessageThread.TYPE_TIME_TO_REPLY) {
                    final Message lastMsg = getLastMessage(mt.thread_id);
                    if(lastMsg.writer_id == -1) {
                        final Message m = new Message();
                        m.creation_time = mt.last_time;
                        m.message = mt.last_message;
                        m.thread_id = mt.thread_id;
                        m.writer_id = mt.to_id;
                        m.is_man = mt.is_man;
                        m.locale = mt.locale;
                        addMessageInternal(m);
                    }
                } else if(mt.last_type == MessageThread.TYPE_WAIT_REPLY) {
                    // Converse case: the state says we spoke last but the newest row is from the
                    // partner, so an own message is added and marked read.
                    final Message lastMsg = getLastMessage(mt.thread_id);
                    if(lastMsg.writer_id != -1) {
                        final Message m = new Message();
                        m.creation_time = mt.last_time;
                        m.message = mt.last_message;
                        m.thread_id = mt.thread_id;
                        m.writer_id = -1;
                        m.is_man = lastMsg.is_man;
                        m.locale = null;
                        m.is_read = true;
                        addMessageInternal(m);
                    }
                }
            }
            // Any Throwable skips this line, so the transaction rolls back; cache changes made
            // earlier in the loop are kept.
            db.setTransactionSuccessful();
        } catch(Throwable e) {
            Logger2.logError(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops deleted, unprotected threads from the cache at once, queues the matching row delete
     * and returns how many were dropped from the cache.
     */
    public static int deleteDeletedThread(Context context) {
        int result = 0;
        ArrayList<Long> removable = new ArrayList<>();
        for(int i = 0 ; i < THREAD_LIST.size() ; i++) {
            MessageThread mt = THREAD_LIST.valueAt(i);
            if(mt.last_type == MessageThread.TYPE_DELETED && !mt.is_protected) {
                removable.add(mt.thread_id);
                result++;
            }
        }
        // Collected first and removed afterwards, because deleting from the array while indexing
        // it would shift the positions.
        for(Long id : removable) {
            THREAD_LIST.delete(id);
        }
        // The row delete treats a NULL is_protected as unprotected, matching rows that predate
        // that column's default.
        exe.execute(() -> {
            init().delete("messagethread", "last_type = 5 AND (is_protected is NULL OR is_protected = 0)", null);
        });
        return result;
    }

    /**
     * Rebuilds one message per thread from its summary and inserts it through addMessageInternal,
     * which also recreates missing thread entries. Everything runs in one transaction and
     * exceptions are ignored.
     */
    public static void restoreThreadList(ArrayList<MessageThread> threads) {
        final SQLiteDatabase db = init();
        db.beginTransaction();
        try {
            for(MessageThread mt : threads) {
                Message m = new Message();
                m.creation_time = mt.last_time;
                m.is_man = mt.is_man;
                m.is_read = true;
                m.locale = mt.locale;
                m.message = mt.last_message;
                m.thread_id = mt.thread_id;
                // Only time-to-reply threads get the partner as writer; every other state gets an
                // own message (-1).
                m.writer_id = mt.last_type == MessageThread.TYPE_TIME_TO_REPLY ? mt.to_id : -1;
                m.is_to_bits = mt.is_to_bits;
                m.ship_type = mt.ship_type;
                addMessageInternal(m);
            }
            // addMessageInternal catches its own errors, so a single bad thread does not abort the
            // batch.
            db.setTransactionSuccessful();
        } catch(Exception e) {
            // ignore
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The cache changes at once; the column is stored as 1 or 0.
     */
    public static void setProtectedThread(long threadId, boolean isProtected) {
        if(THREAD_LIST.get(threadId) != null) {
            THREAD_LIST.get(threadId).is_protected = isProtected;
        }
        updateThreadOneColumn(threadId, "is_protected", isProtected ? 1 : 0);
    }

    public static void updateThreadCategory(long threadId, int category) {
        if(THREAD_LIST.get(threadId) != null) {
            THREAD_LIST.get(threadId).category_id = category;
        }
        updateThreadOneColumn(threadId, "category_id", category);
    }

    public static void updateThreadTitle(long threadId, String title) {
        if(THREAD_LIST.get(threadId) != null) {
            THREAD_LIST.get(threadId).title = title;
        }
        updateThreadOneColumn(threadId, "title", title);
    }

    /**
     * Queues a single-column update; the value is stored as its toString text, so a category of
     * 100 becomes "100", and a null title clears the column.
     */
    private static void updateThreadOneColumn(final long threadId, final String column, final Object value) {
        exe.execute(() -> {
            SQLiteDatabase db = init();
            ContentValues values = new ContentValues(1);
            // A null value stays null instead of becoming the text "null".
            values.put(column, value == null ? null : value.toString());
            db.update("messagethread", values, "`thread_id` = ?", new String[]{"" + threadId});
        });
    }
}
