/*
 * Builds the add-file entries for one request source by passing candidate ids through a chain of
 * checks, and pushes the result to the attached view. attachView clears state, starts a
 * FileInteractor2 profile fetch when a binder id is set, and then reloadConfig reads the group
 * options and refreshes. A change to the "ids-v2" key in the "apps" preferences triggers another
 * refresh. Two lists are kept: entries holds what is shown, and visibleEntries holds every
 * supported id with its saved checked state.
 */
package com.belrazo.binder.fileimport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.ui.vo.AddFileItem;
import com.belrazo.core.CoreSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FileImportPresenterImpl implements FileImportPresenter, SharedPreferences.OnSharedPreferenceChangeListener, BoardInteractor3.StateListener
{
    private static final String TAG = FileImportPresenterImpl.class.getSimpleName();
    private final String binderId;
    private final SharedPreferences preferences;

    private final List<AddFileItem> entries = new ArrayList<>();
    private final List<AddFileItem> visibleEntries = new ArrayList<>(20);

    /**
     * Built with a null group until reloadConfig replaces it with the current group's options.
     */
    private AddMenuUtils.AddFileOptions configs = new AddMenuUtils.AddFileOptions(null);
    private BoardInteractor3 binderInteractor;
    private FileImportView view;
    /**
     * Derived from the request source; it is the first check in isSupported.
     */
    private final AddMenuUtils.ChatTypeMask pageConfig;

    /**
     * 构造函数
     *
     */
    public FileImportPresenterImpl(Context context, String binderId, String requestFrom) {
        this.binderId = binderId;
        this.pageConfig = new AddMenuUtils.ChatTypeMask(requestFrom);
        this.preferences = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
    }

    /**
     * Id 0 goes first when supported. Every supported id in idMap's key order is then added to
     * visibleEntries, and to entries only if enabled in the saved selection; reserved types are
     * still added but marked invisible. DEFAULT is appended last when id 500 is supported.
     */
    private void refreshEntries() {
        final SparseBooleanArray idArray = AddMenuUtils.MenuIdStore.load(preferences);

        entries.clear();
        visibleEntries.clear();

        int id = 0;
        boolean isSupported;

        if (isSupported(id = 0)) {
            AddFileItem entry = new AddFileItem(id,false);
            entries.add(entry);
        }

        isSupported = false;
        final int count = AddMenuUtils.MenuIdStore.idMap.size();
        for (int i = 0; i < count; ++i) {
            id = AddMenuUtils.MenuIdStore.idMap.keyAt(i);
            isSupported = isSupported(id);
            if (isSupported) {
                boolean checked = AddMenuUtils.MenuIdStore.isEnabled(id, idArray);
                AddFileItem entry = new AddFileItem(id, checked);
                visibleEntries.add(entry);
                if (checked) {
                    if (AddMenuUtils.isReservedType(id)) {
                        entry.setVisible(false);
                    }
                    entries.add(entry);
                }
            }
        }

        if (isSupported(id = 500)) {
            AddFileItem default_entry = AddFileItem.DEFAULT;
            entries.add(default_entry);
        }

        // With no view attached, the lists are still rebuilt but nothing is pushed.
        if (view != null) {
            view.setListItems(entries);
        }
    }

    /**
     * The checks run in order, and the first one that fails logs its source and returns false. The
     * per-user binder check applies only once an interactor exists, which needs a binder id.
     */
    private boolean isSupported(int id) {
        if (!pageConfig.isAllowed(id)) {
            Log.d(TAG, "entry(id={}) is not supported by PageConfig", id);
            return false;
        }

        if (!configs.isOptionEnabled(id)) {
            Log.d(TAG, "entry(id={}) is not supported by OrgConfig", id);
            return false;
        }

        if (!AddMenuUtils.MenuPermissions.isAllowed(id)) {
            Log.d(TAG, "entry(id={}) is not supported by ACLConfig", id);
            return false;
        }

        if (!AddMenuUtils.MenuVisibility.isVisible(id)) {
            Log.d(TAG, "entry(id={}) is not supported by ProductConfig", id);
            return false;
        }

        if (!AddMenuUtils.VersionGate.isAvailable(id)) {
            Log.d(TAG, "entry(id={}) is not supported by DeviceConfig", id);
            return false;
        }

        if (binderInteractor != null &&
            !AddMenuUtils.ItemPermissions.isAllowed(binderInteractor.getCurrentUser(), id)) {
            Log.d(TAG, "entry(id={}) is not supported by BinderConfig", id);
            return false;
        }

        return true;
    }

    private void reloadConfig() {
        configs = new AddMenuUtils.AddFileOptions(CoreSdk.getInstance().getGroupManager().getGroup());
        refreshEntries();
    }

    @Override
    public void initialize(String requestFrom) {
        // The argument is not used; only the preference listener is registered.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void attachView(FileImportView view) {
        this.view = view;
        this.entries.clear();
        // Without a binder id, entries are refreshed immediately and again by reloadConfig below.
        // With one, any earlier interactor is cleaned up before it is replaced.
        if (TextUtils.isEmpty(binderId)) {
            refreshEntries();
        } else {
            if (this.binderInteractor != null) {
                this.binderInteractor.cleanup();
            }
            this.binderInteractor = new FileInteractor2();
            this.binderInteractor.registerStateListener(this);
            this.binderInteractor.fetchUserProfile(binderId, null);
        }

        reloadConfig();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public List<AddFileItem> getEntries() {
        return visibleEntries;
    }

    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        // Unregistering stops preference changes from refreshing this presenter after it is
        // discarded.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        // Other preference keys are only logged.
        if ("ids-v2".equals(key)) {
            refreshEntries();
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onWarning(int i, String s) {
    }

    @Override
    public void onError2(int i, String s) {

    }

    @Override
    public void onMemberUpdated(Member member, long l) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onItemsRemoved(List<Member> list) {
    }

    @Override
    public void onProgress(int i, String s) {
    }

    @Override
    public void onItemsLoaded(List<Member> list) {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onItemsAdded(List<Member> list) {

    }

    @Override
    public void onOnlineChanged(boolean b) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

    }

    @Override
    public void onFinished2() {

    }
}
