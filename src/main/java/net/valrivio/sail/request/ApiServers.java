package net.valrivio.sail.request;

import java.util.Random;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;

public class ApiServers {
    public static int[] serverNumbers = {1001};

    private static int chosenNumber = -1;

    /**
     * The one reading of the sail.server setting: the stand-in server when the system property is
     * set, else url (the code's own).
     */
    public static String server(String url) {
        return System.getProperty("sail.server", url);
    }

    /**
     * While the fatal-error flag is set, every base URL comes from the temp server saved by
     * ConfigRequest. Otherwise the host name embeds the chosen server number.
     */
    public static String baseUrl() {
        if (server(null) != null) return server(null);
        if (UserPrefs.getInstance().isFatalError()) {
            if (Logger2.DEBUG) {
                return UserPrefs.getInstance().getTempServer();
            } else {
                return UserPrefs.getInstance().getTempServer();
            }
        } else {
            if (Logger2.DEBUG) {
                return "https://api" + pickServerNumber() + ".service.example";
            } else {
                return "https://api" + pickServerNumber() + ".service.example";
            }
        }
    }

    /**
     * Chosen once per process and then cached. nextInt(1024) % length is always a valid index for
     * a non-empty array; with the one entry it is always 1001.
     */
    public static int pickServerNumber() {
        if (chosenNumber < 0) {
            Random rand = new Random();
            int idx = rand.nextInt(1024) % serverNumbers.length;
            chosenNumber = serverNumbers[idx];
        }
        return chosenNumber;
    }

}
