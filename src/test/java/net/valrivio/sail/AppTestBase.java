package net.valrivio.sail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import net.valrivio.sail.config.BasePrefs;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.data.User;
import net.valrivio.sail.data.WriteSetting;
import net.valrivio.sail.request.*;
import net.valrivio.sail.server.SailServer;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the app's tests: a fresh stand-in server per test that the app reaches through
 * the sail.server setting, and the app's static singletons (prefs, database, the billing stand-in's
 * purchases) dropped after each test, since Robolectric keeps one class loader for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SailServer server;

    @Before
    public void startServer() throws Exception {
        server = new SailServer().start(0);
        System.setProperty("sail.server", server.url());
    }

    @After
    public void resetApp() throws Exception {
        // A request still on its way (say, a screen's refresh after a late push) answers no later test.
        GlobalApplication.requestQueue.cancelAll(request -> true);
        server.stop();
        System.clearProperty("sail.server");
        MessageDatabase.closeDB();
        setStatic(MessageDatabase.class, "db", null);
        setStatic(MessageDatabase.class, "dbHelper", null);
        setStatic(net.valrivio.sail.onechat.ChatNotifier.class, "nm", null);
        clearStatic(MessageDatabase.class, "THREAD_LIST");
        clearStatic(MessageDatabase.class, "UNREAD_SET");
        clearStatic(BasePrefs.class, "instances");
        clearStatic(IabHelper.class, "owned");
        IabHelper.setTestPurchase(null);
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.getType().getMethod("clear").invoke(f.get(null));
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds; Volley answers on its own thread. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a request and waits for its answer; an error answers {}. */
    public static JSONObject call(BiConsumer<Response.Listener<JSONObject>, Response.ErrorListener> request) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        request.accept(answer::set, e -> answer.set(new JSONObject()));
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    public static JSONObject call(BaseRequest<JSONObject> request) {
        return call(request::execute);
    }

    /** Registers a user through the app's own register request and stores it as RegisterActivity does. */
    public static User registerUser(String email, boolean isMan) {
        User user = new User();
        user.email = email;
        user.is_man = isMan;
        user.year = 1990;
        user.locale = "en";
        user.area = "";
        UserPrefs.getInstance().setUser(user);
        JSONObject answer = call(new ApiRequest());
        if (!"ok".equals(answer.optString("result"))) {
            throw new AssertionError("register: " + answer);
        }
        UserPrefs.getInstance().setUser(user);
        return user;
    }

    /** Points the app at a server that no longer answers. */
    public static void serverGone() throws IOException {
        SailServer gone = new SailServer().start(0);
        gone.stop();
        System.setProperty("sail.server", gone.url());
    }

    /** Credits a pearl SKU to the current user through the app's purchase request (/inapp), as the pearl store does. */
    public static void buyPearls(String sku) throws JSONException {
        String token = sku + "-" + System.nanoTime();
        call(new ConsumePurchaseRequest(new Purchase("inapp",
                "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "")));
    }

    /** Buys an item with pearls (buy_item), then lets the app learn it from my_info as it does. */
    public static void buyItem(String item) {
        call(new BuyItemRequest(item));
        call(new FuncRequest("my_info"));
    }

    /** The pearls the server holds for the current user. */
    public static int pearls() {
        return call(new MyInfoRequest(null)).optJSONObject("user").optInt("perl");
    }

    /** A (a man) sends ships to women; B (a woman) polls each into the database and stays the current user. */
    public static List<MessageThread> receivedThreads(String... texts) {
        registerUser("a@example.com", true);
        WriteSetting toWoman = new WriteSetting();
        toWoman.to_man = false;
        List<Long> ids = new ArrayList<>();
        for (String text : texts) {
            ids.add(call(new SendRequest(text, toWoman, null)).optLong("thread_id"));
        }
        registerUser("b@example.com", false);
        List<MessageThread> threads = new ArrayList<>();
        for (long id : ids) {
            call(new PollRequest());
            waitFor(() -> MessageDatabase.getMessageList(id).size() == 1);
            threads.add(MessageDatabase.getMessageThread(id));
        }
        return threads;
    }

    public static MessageThread receivedThread(String text) {
        return receivedThreads(text).get(0);
    }

    /** Stores a message (the newest) and waits until it is written. */
    public static void addMessage(long threadId, long writer, String text, long time) {
        Message m = new Message();
        m.thread_id = threadId;
        m.writer_id = writer;
        m.message = text;
        m.creation_time = time;
        MessageDatabase.addMessage(m);
        waitFor(() -> text.equals(MessageDatabase.getLastMessage(threadId).message));
    }

    /** The activity that the given one started last, built and shown as the system would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
