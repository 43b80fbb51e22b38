package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to one file. Without append the file starts empty; once a line would take it
 * past the size limit, the file starts over with that line.
 */
public final class FileLogger {
    private final File file;
    private final long maxFileSize;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(File directory, String fileName, long maxFileSize, boolean append) throws IOException {
        this.file = new File(directory, fileName);
        this.maxFileSize = maxFileSize;
        if (!append || !file.exists()) {
            new FileOutputStream(file, false).close();
        }
    }

    /**
     * Returns the number of bytes written.
     */
    public synchronized int log(String tag, long threadId, String level, String source, String message) {
        byte[] line = (timeFormat.format(new Date()) + " " + tag + " [" + threadId + "] " + level + " "
                + source + ": " + message + "\n").getBytes(StandardCharsets.UTF_8);
        boolean append = file.length() + line.length <= maxFileSize;
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(line);
            return line.length;
        } catch (IOException e) {
            return 0;
        }
    }
}
