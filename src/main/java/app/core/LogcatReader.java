package app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads this app's own log (the system keeps each app's log apart) for a feedback post.
 */
final class LogcatReader {

    private LogcatReader() {
    }

    /** The last 500 lines of the log, one per line; throws when logcat can't be run. */
    static String read() throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", "500"});
        StringBuilder log = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null)
                log.append(line).append('\n');
        } finally {
            reader.close();
            process.destroy();
        }
        return log.toString();
    }
}
