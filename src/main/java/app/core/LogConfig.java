package app.core;

import java.io.File;

/**
 * Settings of the per-process log file. The caller fills the builder's fields and checks them
 * before it creates the FileLogger.
 */
public final class LogConfig {

    private LogConfig() {
    }

    public static final class LogConfigBuilder {
        public File directory;
        public String fileName;
        public long maxFileSize;
        public boolean append;
    }
}
