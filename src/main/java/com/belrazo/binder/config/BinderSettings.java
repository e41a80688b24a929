/*
 * Keeps one process-wide BinderSettings object, created lazily by getInstance, and exposes its
 * fields only through static getters and setters. Every static accessor goes through getInstance,
 * so whichever is called first also creates the object. getPageCache fills its field from
 * MeetSettingsHolder.getInstance() on the first read and returns that same reference afterwards.
 * setSnapshot and setNetworkState replace the stored values. Creation is not synchronized, so a
 * single instance is guaranteed only if the first access happens on one thread.
 */
package com.belrazo.binder.config;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFolder;

public class BinderSettings {

    /**
     * The shared object. It stays null until the first call to getInstance.
     */
    private static BinderSettings instance;

    private Snapshot snapshot;

    /**
     * FeatureFlagsConfig.
     */
    private FeatureFlagsConfig featureFlags;

    /**
     * PageCache.
     */
    private MeetSettingsHolder pageCache;

    /**
     * Helper.
     */
    private Helper helper;

    private StringValueCallback syncer;

    /**
     * Dispatcher.
     */
    private Dispatcher dispatcher;

    /**
     * LoginSession.
     */
    private LoginSession loginSession;

    private ConfigProvider configProvider;

    /**
     * AppState.
     */
    private ErrorListener appState;

    /**
     * NetworkState.
     */
    private MeetEventListener networkState;

    private Presence presence;

    /**
     * Starts false, and isActive reports it.
     */
    private boolean active = false;

    /**
     * Starts false, and isHighlighted reports it.
     */
    private boolean highlighted = false;

    /**
     * Starts null, so getLocalBoards returns null until something in this class assigns it.
     */
    private LocalBoards localBoards = null;

    private LayoutListener layoutListener;

    /**
     * Constructor.
     */
    protected BinderSettings() {
        ScreenSize screenSize = ScreenSize.SYSTEM;
    }

    /**
     * Looks up MeetSettingsHolder only on the first call. Later calls return the cached reference,
     * even if MeetSettingsHolder.getInstance() would now return a different object.
     */
    public static MeetSettingsHolder getPageCache() {
        if (BinderSettings.getInstance().pageCache == null) {
            BinderSettings.getInstance().pageCache = MeetSettingsHolder.getInstance();
        }
        return BinderSettings.getInstance().pageCache;
    }

    /**
     * Creates the instance on the first call and returns the same one after that. It is protected,
     * so outside callers go through the static accessors.
     */
    protected static BinderSettings getInstance() {
        if (instance == null) {
            instance = new BinderSettings();
        }
        return instance;
    }

    public static FeatureFlagsConfig getFeatureFlags() {
        return BinderSettings.getInstance().featureFlags;
    }

    public static Helper getHelper() {
        return BinderSettings.getInstance().helper;
    }

    public static LocalBoards getLocalBoards() {
        return BinderSettings.getInstance().localBoards;
    }

    public static StringValueCallback getSyncer() {
        return BinderSettings.getInstance().syncer;
    }

    public static Dispatcher getDispatcher() {
        return BinderSettings.getInstance().dispatcher;
    }

    public static LoginSession getLoginSession() {
        return BinderSettings.getInstance().loginSession;
    }

    public static ConfigProvider getConfigProvider() {
        return BinderSettings.getInstance().configProvider;
    }

    public static ErrorListener getAppState() {
        return BinderSettings.getInstance().appState;
    }

    public static MeetEventListener getNetworkState() {
        return BinderSettings.getInstance().networkState;
    }

    public static Presence getPresence() {
        return BinderSettings.getInstance().presence;
    }

    public static LayoutListener getLayoutListener() {
        return BinderSettings.getInstance().layoutListener;
    }

    public static boolean isActive() {
        return BinderSettings.getInstance().active;
    }

    public static boolean isHighlighted() {
        return BinderSettings.getInstance().highlighted;
    }

    /**
     * Always builds a new Snapshot from the given board and folder, replacing any earlier one.
     */
    public static void setSnapshot(Board binder, BinderFolder folder) {
        BinderSettings.getInstance().snapshot = new Snapshot(binder, folder);
    }

    public static void setNetworkState(MeetEventListener networkState) {
        BinderSettings.getInstance().networkState = networkState;
    }

    /**
     * Screen size categories. The constructor reads SYSTEM.
     */
    public enum ScreenSize {
        SMALL,
        NORMAL,
        LARGE,
        EXTRALARGE,
        SYSTEM
    }

    public static class Snapshot {

        public Snapshot(Board board, BinderFolder binderFolder) {
        }
    }
}
