package android.support.text.emoji;

/**
 * Stand-in for the support library's EmojiCompat (support-emoji 28 is not served by the
 * registry). As the library does, init starts loading the emoji font of the config in the
 * background; the load state tells whether the font arrived.
 */
public class EmojiCompat {
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;
    public static final int LOAD_STATE_FAILED = 2;

    private static volatile EmojiCompat instance;

    private final Config config;
    private volatile int loadState = LOAD_STATE_LOADING;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            synchronized (EmojiCompat.class) {
                if (instance == null) {
                    instance = new EmojiCompat(config);
                    instance.load();
                }
            }
        }
        return instance;
    }

    public static EmojiCompat reset(Config config) {
        synchronized (EmojiCompat.class) {
            instance = new EmojiCompat(config);
            instance.load();
        }
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized.");
        }
        return instance;
    }

    public int getLoadState() {
        return loadState;
    }

    private void load() {
        Thread thread = new Thread(() -> loadState = config.loadFont() ? LOAD_STATE_SUCCEEDED : LOAD_STATE_FAILED,
                "EmojiCompatLoad");
        thread.setDaemon(true);
        thread.start();
    }

    /** How the emoji font is found, and how text is processed. */
    public abstract static class Config {
        boolean replaceAll;

        protected Config() {
        }

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }

        /** Fetches the font; true when it is there. */
        abstract boolean loadFont();
    }
}
