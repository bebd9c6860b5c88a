// Part of the local stand-in server (see SailServer): its default PushSink. Inside the app (tests,
// Robolectric) a push for this device's token, the one the FCM stand-in (FirebaseInstanceId) hands
// out or the one stored in UserPrefs, goes to the app's FcmService.onMessageReceived as the FCM
// stand-in's RemoteMessage built from a data bundle. Without the app's classes (plain java) the push
// is printed.
package net.valrivio.sail.server;

import java.lang.reflect.Method;
import java.util.Map;

final class FcmDelivery implements SailServer.PushSink {
    @Override
    public void push(String token, Map<String, String> data) {
        ClassLoader cl = FcmDelivery.class.getClassLoader();
        try {
            Class<?> bundleClass = Class.forName("android.os.Bundle", true, cl);
            if (!token.equals(instanceIdToken(cl)) && !token.equals(storedToken(cl))) return;
            Object bundle = bundleClass.getConstructor().newInstance();
            Method put = bundleClass.getMethod("putString", String.class, String.class);
            put.invoke(bundle, "from", "sail-server");
            for (Map.Entry<String, String> e : data.entrySet()) put.invoke(bundle, e.getKey(), e.getValue());
            Class<?> messageClass = Class.forName("com.google.firebase.messaging.RemoteMessage", true, cl);
            Object message = messageClass.getConstructor(bundleClass).newInstance(bundle);
            Object service = Class.forName("net.valrivio.sail.FcmService", true, cl).getConstructor().newInstance();
            service.getClass().getMethod("onMessageReceived", messageClass).invoke(service, message);
        } catch (ClassNotFoundException | LinkageError e) {
            System.out.println("push to " + token + ": " + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String instanceIdToken(ClassLoader cl) {
        try {
            Object iid = Class.forName("com.google.firebase.iid.FirebaseInstanceId", true, cl).getMethod("getInstance").invoke(null);
            Object task = iid.getClass().getMethod("getInstanceId").invoke(iid);
            Object result = task.getClass().getMethod("getResult").invoke(task);
            return (String) Class.forName("com.google.firebase.iid.InstanceIdResult", true, cl).getMethod("getToken").invoke(result);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static String storedToken(ClassLoader cl) {
        try {
            Object prefs = Class.forName("net.valrivio.sail.config.UserPrefs", true, cl).getMethod("getInstance").invoke(null);
            return (String) prefs.getClass().getMethod("getFcm").invoke(prefs);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
