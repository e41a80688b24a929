/*
 * Builds launch intents for a single page viewer, then turns the extras of those intents into
 * actions on the hosted PageViewFragment. Each static create method packs the binder id, the
 * opened file or page as a Parceler-wrapped value object, and one or more mode flags. onCreate
 * attaches the fragment and passes those extras to it as arguments. handleIntent, run from
 * onResume and onNewIntent, reads the one-shot flags and calls the matching fragment method. It
 * removes each flag it acts on from the activity's intent as it reads it, so a later resume does
 * not repeat the action, and the factories and handleIntent must keep using the same extra key
 * strings.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

/**
 * Hosts one fragment in R.id.layout_content_container. Every fragment call below casts the field
 * to PageViewFragment, so the fragment placed there must be that class.
 */
public class PagerActivity extends BaseActivity {

    private static final String TAG = PagerActivity.class.getSimpleName();
    /**
     * Set once in onCreate, either to a newly instantiated fragment or, after a recreation, to the
     * one the fragment manager restored into the container. It stays null if nothing was found
     * there.
     */
    private AbstractPageViewFragment pageFragment;

    /**
     * Chooses which one of three sign flags createSignIntent adds: PREPARING sets
     * continue_prep_sign, SIGN sets my_turn_to_sign and VIEW sets view_sign_file. handleIntent
     * reads each flag in its own branch.
     */
    public enum SignMode {
        PREPARING,
        SIGN,
        VIEW
    }

    /**
     * Opens the viewer with annotation turned on at the next handleIntent. A BinderFile or Page
     * entity is reduced to its object id plus item id under "entity"; any other entity type, or
     * null, adds no entity extra. fromSDK is stored as caller_annotation_sdk and, when true, also
     * suppresses the launch animation.
     */
    public static Intent createAnnotationIntent(Context context, Board binder, EntityBase entity, boolean fromSDK) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof Page) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        intent.putExtra("autoEnableAnno", true);
        intent.putExtra("caller_annotation_sdk", fromSDK);
        if (fromSDK) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // Starting an activity from an Application context needs a new task, because there is no
        // calling activity task to join; an Activity context keeps the default flags. The same
        // check ends every factory here.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Uses the same entity packing as the annotation intent but sets startRecording. handleIntent
     * never reads startRecording; it reaches the fragment through the arguments bundle that
     * onCreate builds from the extras.
     */
    public static Intent createRecordingIntent(Context context, Board binder, EntityBase entity) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof Page) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        intent.putExtra("startRecording", true);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Clip mode takes a UserBinder, so the id comes from getBoardId rather than getObjectId. The
     * folder, when given, goes through copyFrom into a BinderFolderVO instead of the id-only
     * packing used for files and pages.
     */
    public static Intent createClipIntent(Context context, UserBinder binder, BinderFolder folder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getBoardId());
        intent.putExtra("binder-clip", true);
        if (folder != null) {
            BinderFolderVO folderVo = new BinderFolderVO();
            folderVo.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(folderVo));
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createCommentIntent(Context context, Board binder, BinderFolder folder, EntityBase entity, Bundle bundle) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (folder != null) {
            BinderFolderVO folderVo = new BinderFolderVO();
            folderVo.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(folderVo));
        }
        // This factory has no entity null check of its own. A null entity fails both instanceof
        // tests and simply adds no entity extra.
        if (entity instanceof BinderFile) {
            BinderFileVO file = new BinderFileVO();
            file.setObjectId(entity.getObjectId());
            file.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (entity instanceof Page) {
            BinderPageVO page = new BinderPageVO();
            page.setObjectId(entity.getObjectId());
            page.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }
        intent.putExtra("autoEnableComment", true);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The caller's extras are merged last, so a key in bundle replaces any same-named extra
        // set above, autoEnableComment included.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    /**
     * handleIntent later turns autoEditWebDoc plus the entity into a Page and passes it to
     * editWebDoc.
     */
    public static Intent createEditWebDocIntent(Context context, Board binder, EntityBase entity, boolean fromSDK) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof Page) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        intent.putExtra("autoEditWebDoc", true);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }


    /**
     * Stores the entity under entity_file or entity_page instead of "entity", because the sign
     * branches of handleIntent pick the fragment method by which key is present. Example: mode
     * SIGN with a BinderFile gives binderId, entity_file and my_turn_to_sign=true; the next
     * handleIntent removes my_turn_to_sign and calls startMySignFile with vo.toSignatureFile().
     */
    public static Intent createSignIntent(Context context, Board binder, EntityBase entity, SignMode mode, boolean fromSDK, boolean autoEnableComment, Bundle bundle) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity_file", Parcels.wrap(file));
            } else if (entity instanceof Page) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity_page", Parcels.wrap(page));
            }
        }
        // A null mode adds none of the three sign flags, which leaves only the SDK and comment
        // extras to act on.
        if (mode == SignMode.PREPARING) {
            intent.putExtra("continue_prep_sign", true);
        } else if (mode == SignMode.SIGN) {
            intent.putExtra("my_turn_to_sign", true);
        } else if (mode == SignMode.VIEW) {
            intent.putExtra("view_sign_file", true);
        }

        intent.putExtra("caller_annotation_sdk", fromSDK);
        if (fromSDK) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // Always written, even when false, so only a key in the bundle merged below can change it.
        intent.putExtra("autoEnableComment", autoEnableComment);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    public static Intent createFlowIntent(Context context, Board binder,
                                          BinderFlow flow, EntityBase entity) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (flow == null) {
            Log.w(TAG, "getStartIntent: no flow object!");
            return null;
        }
        if (entity == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity instanceof BinderFile) {
            BinderFileVO file = new BinderFileVO();
            file.setObjectId(entity.getObjectId());
            file.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (entity instanceof Page) {
            BinderPageVO page = new BinderPageVO();
            page.setObjectId(entity.getObjectId());
            page.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }

        // onNewIntent checks for the "flow" key to decide whether to restart the activity rather
        // than reuse the running instance.
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(flow);
        intent.putExtra("flow", Parcels.wrap(flowVO));

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createTodoIntent(Context context, Board binder,
                                          TodoItem2 todo, EntityBase entity) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (todo == null) {
            Log.w(TAG, "getStartIntent: no todo object!");
            return null;
        }
        if (entity == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity instanceof BinderFile) {
            BinderFileVO file = new BinderFileVO();
            file.setObjectId(entity.getObjectId());
            file.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (entity instanceof Page) {
            BinderPageVO page = new BinderPageVO();
            page.setObjectId(entity.getObjectId());
            page.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(todo);
        intent.putExtra("todo", Parcels.wrap(todoVO));

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Carries the task, copied into a BinderTransactionVO, plus three booleans that are stored
     * whether true or false.
     */
    public static Intent createTransactionIntent(Context context, Board binder,
                                                 WorkflowTask flow, EntityBase entity, MandatoryReadAttachmentVO mandatoryReadVO,
                                                 boolean justShowThisFile, boolean isViewOnly, boolean isTransactionTc) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (flow == null) {
            Log.w(TAG, "getStartIntent: no flow object!");
            return null;
        }
        if (entity == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity instanceof BinderFile) {
            BinderFileVO file = new BinderFileVO();
            file.setObjectId(entity.getObjectId());
            file.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (entity instanceof Page) {
            BinderPageVO page = new BinderPageVO();
            page.setObjectId(entity.getObjectId());
            page.setItemId(entity.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }

        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(flow);
        intent.putExtra("transaction", Parcels.wrap(transactionVO));
        intent.putExtra("extra_just_show_this_file", justShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_transaction_tc", isTransactionTc);
        // Stored without Parceler wrapping; onCreate reads it back with getSerializableExtra and
        // posts it as an event.
        if (mandatoryReadVO != null) {
            intent.putExtra("MandatoryReadAttachmentVO.KEY", mandatoryReadVO);
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * A plain view intent with no mode flag, so handleIntent finds nothing to act on and the
     * fragment works from its arguments alone.
     */
    public static Intent createViewIntent(Context context, Board binder, EntityBase entity) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (entity != null) {
            if (entity instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(entity.getObjectId());
                file.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (entity instanceof Page) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(entity.getObjectId());
                page.setItemId(entity.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order. Any position comment is hidden first; an open comment
        // panel is then refreshed instead of leaving; full-screen mode keeps the activity; and a
        // running camera recording blocks the default back. Only when none of these apply does the
        // activity go back, and with no fragment the press is ignored.
        if (pageFragment != null) {
            ((PageViewFragment) pageFragment).hidePositionComment();
            if (((PageViewFragment) pageFragment).isCommentPanelVisible()) {
                ((PageViewFragment) pageFragment).refreshView();
                return;
            }
            if (pageFragment.isFullScreen()) {
                return;
            }
            if (!((PageViewFragment) pageFragment).isCameraRecording()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_page_detail);
        // A fresh start builds the fragment from the launch extras. On recreation the fragment
        // manager has already restored it, so it is looked up rather than added a second time.
        if (savedInstanceState == null) {
            pageFragment = (AbstractPageViewFragment) Fragment.instantiate(this, PageViewFragment.class.getName());
            Intent intent = getIntent();
            Bundle args = intent != null ? intent.getExtras() : null;
            DialogUtils.addFragment(getSupportFragmentManager(), pageFragment, args, "PageView", R.id.layout_content_container);
            // A mandatory read of a transaction step counts as read once its page is shown.
            if (intent != null && intent.hasExtra("MandatoryReadAttachmentVO.KEY")) {
                // Posted only on first creation, not after a recreation or on a new intent, so
                // each launch with this extra posts it once.
                EventBus.getDefault().post(new ActionPayload(intent.getSerializableExtra("MandatoryReadAttachmentVO.KEY"), 209));
            }
        } else {
            pageFragment = (AbstractPageViewFragment) DialogUtils.findFragment(getSupportFragmentManager(), R.id.layout_content_container);
        }
    }

    /**
     * 如果新的intent带有flow, 则用它重新启动此页面
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before handleIntent, which reads getIntent. onResume follows and
        // calls handleIntent again, but the flags removed by the first call stop the actions from
        // running twice.
        setIntent(intent);
        if (intent != null && intent.hasExtra("flow")) {
            // The running fragment took its arguments from the old intent. This instance therefore
            // asks for a new launch with the flow intent and then finishes.
            startActivity(intent);
            finish();
        } else {
            handleIntent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate has added the fragment, and again after every onNewIntent, so launch
        // flags are acted on here rather than in onCreate.
        handleIntent();
    }

    /**
     * Consumes one-shot extras from the current intent in a fixed order: page refresh, annotation,
     * the three sign modes, then web doc editing. Several of them can fire in one call.
     */
    private void handleIntent() {
        Intent intent = super.getIntent();
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("@pageview_refresh@")) {
            boolean pageRefresh = intent.getBooleanExtra("@pageview_refresh@", false);
            // The refresh flag is removed only when it is true. A false flag stays in place and is
            // checked again on each resume.
            if (pageRefresh) {
                Object vo = Parcels.unwrap(intent.getParcelableExtra("entity"));

                Page entity = null;
                if (vo instanceof BinderPageVO) {
                    entity = new Page();
                    BinderPageVO page = (BinderPageVO) vo;
                    entity.setId(page.getItemId());
                    entity.setObjectId(page.getObjectId());
                } else if (vo instanceof BinderFileVO) {
                    // A file value object is rebuilt as a bare BinderFile holding only its id and
                    // object id, and the page shown is whatever its getPage returns.
                    BinderFile file = new BinderFile();
                    BinderFileVO fileVO = (BinderFileVO) vo;
                    file.setId(fileVO.getItemId());
                    file.setObjectId(fileVO.getObjectId());
                    entity = file.getPage();
                }

                if (entity != null) {
                    ((PageViewFragment) pageFragment).showEntity(entity);
                }
                intent.removeExtra("@pageview_refresh@");
            }
        }

        if (intent.hasExtra("autoEnableAnno")) {
            boolean autoEnableAnno = intent.getBooleanExtra("autoEnableAnno", false);
            // The flag is removed before the fragment check, so with no fragment the request is
            // dropped, not retried on the next resume.
            intent.removeExtra("autoEnableAnno");
            if (autoEnableAnno && pageFragment != null) {
                ((PageViewFragment) pageFragment).enableAnnotation(true);
            }
        }

        if (intent.hasExtra("my_turn_to_sign")) {
            boolean mySign = intent.getBooleanExtra(
                    "my_turn_to_sign", false);
            intent.removeExtra(
                    "my_turn_to_sign");
            if (mySign && pageFragment != null) {
                // A file goes to startMySignFile and a page to startMySign; entity_file wins when
                // both keys exist.
                if (intent.hasExtra("entity_file")) {
                    BinderFileVO vo = (BinderFileVO) Parcels.unwrap(
                            intent.getParcelableExtra(
                                    "entity_file"));
                    ((PageViewFragment) pageFragment).startMySignFile(vo.toSignatureFile());
                } else if (intent.hasExtra("entity_page")) {
                    BinderPageVO vo = (BinderPageVO) Parcels.unwrap(
                            intent.getParcelableExtra(
                                    "entity_page"));
                    ((PageViewFragment) pageFragment).startMySign(vo.toBinderPage());
                }
            }
        }

        if (intent.hasExtra("continue_prep_sign")) {
            boolean mySign = intent.getBooleanExtra(
                    "continue_prep_sign", false);
            intent.removeExtra(
                    "continue_prep_sign");
            if (mySign && pageFragment != null) {
                // Only a file continues sign preparation. An entity_page extra is ignored in this
                // branch.
                if (intent.hasExtra("entity_file")) {
                    BinderFileVO vo = (BinderFileVO) Parcels.unwrap(
                            intent.getParcelableExtra(
                                    "entity_file"));
                    ((PageViewFragment) pageFragment).showSignFile(vo.toSignatureFile());
                }
            }
        }

        if (intent.hasExtra("view_sign_file")) {
            boolean startEdit = intent.getBooleanExtra(
                    "view_sign_file", false);
            intent.removeExtra(
                    "view_sign_file");
            if (startEdit && pageFragment != null) {
                // Viewing likewise acts only on entity_file and opens that file through
                // startSignEditing.
                if (intent.hasExtra("entity_file")) {
                    BinderFileVO vo = (BinderFileVO) Parcels.unwrap(
                            intent.getParcelableExtra(
                                    "entity_file"));
                    ((PageViewFragment) pageFragment).startSignEditing(vo.toSignatureFile());
                }
            }
        }

        if (intent.hasExtra("autoEditWebDoc")) {
            // Removed up front whatever happens below; if no page can be built from the entity,
            // nothing is edited.
            intent.removeExtra("autoEditWebDoc");
            Page page = null;
            if (intent.hasExtra("entity")) {
                // createEditWebDocIntent puts a BinderPageVO for a Page and a BinderFileVO for a
                // file, whose first page is the one edited.
                Object vo = Parcels.unwrap(intent.getParcelableExtra("entity"));
                if (vo instanceof BinderPageVO) {
                    page = ((BinderPageVO) vo).toBinderPage();
                } else if (vo instanceof BinderFileVO) {
                    page = ((BinderFileVO) vo).toBinderFile().getFirstPage();
                }
            }
            if (page != null) {
                ((PageViewFragment) pageFragment).editWebDoc(page);
            }
        }
    }
}
