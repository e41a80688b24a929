package com.belrazo.binder.ui.annotation.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.annotation.element.SvgElement;

/**
 * Process-wide annotation and signing state that the page layers, the sign elements and the sign
 * flow share: the sign mode (0 plain annotation, 1 preparing a file's sign fields, 2 signing my
 * part, 3 viewing a signed file, 4 filling and signing a file alone), the page scale and its rect
 * on screen, the signee of each sign element and what was signed here, the signer's signature and
 * initials images, and the icon images the sign elements draw.
 */
public class AnnotationManager {
    private static final String TAG = "AnnotationManager";
    private static AnnotationManager instance;

    private int mode;
    private float scale = 1f;
    private RectF boundsRect;
    private SvgElement selectedElement;
    private User2 currentUser;
    private User2 signee;
    private String signeeId;
    private final Map<String, User2> signees = new HashMap<>();
    private final Map<String, User2> assignees = new HashMap<>();
    private final Map<String, Boolean> signed = new HashMap<>();
    private String signaturePath;
    private String initialsPath;
    private String signatureImagePath;
    private boolean localOnly;
    private final Theme theme = new Theme();

    public static synchronized AnnotationManager getInstance() {
        if (instance == null) {
            instance = new AnnotationManager();
        }
        return instance;
    }

    /**
     * Starts a sign session in the given mode, dropping what the last one knew of signees and
     * signed elements.
     */
    public void setMode(int mode) {
        Log.d(TAG, "setMode {}", mode);
        this.mode = mode;
        signees.clear();
        assignees.clear();
        signed.clear();
        selectedElement = null;
        currentUser = null;
    }

    public int getMode() {
        return mode;
    }

    public int getSignType() {
        return getMode();
    }

    public int getSignatureMode() {
        return getMode();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The page's rect on screen; elements being edited must stay inside it.
     */
    public RectF getBoundsRect() {
        return boundsRect;
    }

    public void setBoundsRect(RectF rect) {
        this.boundsRect = rect;
    }

    public float getDensity() {
        Context context = SessionManager.getContext();
        return context != null ? context.getResources().getDisplayMetrics().density : 1f;
    }

    /**
     * Width of the frames drawn around sign fields: one density unit, scaled with the page.
     */
    public float getLineWidth() {
        return getDensity() * Math.max(scale, 1f);
    }

    public Theme getTheme() {
        return theme;
    }

    public SvgElement getSelectedElement() {
        return selectedElement;
    }

    public void saveElement(SvgElement element) {
        this.selectedElement = element;
    }

    /**
     * The user whose fields are being placed (mode 1) or who signs (mode 2).
     */
    public User2 getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User2 user) {
        this.currentUser = user;
    }

    /**
     * The signee the sign element with this id belongs to, or null.
     */
    public User2 getUser(String elementId) {
        return elementId == null ? null : signees.get(elementId);
    }

    public void putSignee(String elementId, User2 user) {
        if (elementId != null && user != null) {
            signees.put(elementId, user);
        }
    }

    /**
     * The signee chosen for the next fields; while preparing, that signee's layer is current.
     */
    public void setSignee(User2 user) {
        this.signee = user;
        if (user != null) {
            this.signeeId = user.getId();
            if (mode == 1) {
                currentUser = user;
            }
        }
    }

    public void setSigneeId(String id) {
        this.signeeId = id;
    }

    public User2 getSelectedAssignee() {
        return signee;
    }

    public User2 getAssignee(String elementId) {
        return assignees.get(elementId);
    }

    public void setAssignee(String elementId, User2 user) {
        assignees.put(elementId, user);
        putSignee(elementId, user);
    }

    /**
     * Forgets the fields of a signee who is replaced or removed.
     */
    public void removeAnnotationsForUser(User2 user) {
        if (user != null) {
            removeAnnotationsForUserId(user.getId());
        }
    }

    public void removeAnnotationsForUserId(String userId) {
        if (userId == null) {
            return;
        }
        Iterator<Map.Entry<String, User2>> iterator = signees.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, User2> entry = iterator.next();
            if (userId.equals(entry.getValue().getId())) {
                assignees.remove(entry.getKey());
                signed.remove(entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * Records that the element with this id was signed (or cleared) on this device.
     */
    public void setSigned(String elementId, boolean isSigned) {
        if (elementId != null) {
            signed.put(elementId, isSigned);
        }
    }

    public boolean getSignedCached(String elementId) {
        Boolean value = elementId == null ? null : signed.get(elementId);
        return value != null && value;
    }

    public String getSignature() {
        return signaturePath;
    }

    public void setSignaturePath(String path) {
        this.signaturePath = path;
    }

    /**
     * The signer's typed signature (their name) rendered to an image, for signing without a drawn
     * signature.
     */
    public void saveSignatureImagePath(String path) {
        this.signatureImagePath = path;
    }

    public String getSignatureImagePath() {
        return signatureImagePath;
    }

    public String getInitials() {
        return initialsPath;
    }

    public void setInitialsPath(String path) {
        this.initialsPath = path;
    }

    /**
     * True when the signature and initials are kept on this device only (an anonymous signer).
     */
    public boolean isLocalOnly() {
        return localOnly;
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    /**
     * The name of the chosen signee (or the signee id given as text), used for typed signatures.
     */
    public String getSignatureText() {
        if (signee != null) {
            return signee.getDisplayName();
        }
        return signeeId;
    }

    /**
     * The signature image of an anonymous signer: their drawn signature when there is one, else
     * their typed name rendered to an image.
     */
    public String getSignerName() {
        return signaturePath != null ? signaturePath : signatureImagePath;
    }

    public String getSignerDisplayName() {
        return signee != null ? signee.getDisplayName() : signeeId;
    }

    public String getCheckedImagePath() {
        return iconPath("sign_checked", true, false);
    }

    public String getUncheckedImagePath() {
        return iconPath("sign_unchecked", false, false);
    }

    public String getDelegateIconPath() {
        return iconPath("sign_delegate", false, true);
    }

    public String getDeleteIconPath() {
        return iconPath("sign_delete", true, true);
    }

    /**
     * The icons are drawn once into the cache dir: a square box (with a check mark when checked)
     * or a round button (with a cross for delete), in the theme colour.
     */
    private String iconPath(String name, boolean marked, boolean round) {
        Context context = SessionManager.getContext();
        File file = new File(context.getCacheDir(), "annotation_" + name + ".png");
        if (file.exists()) {
            return file.getPath();
        }
        int size = (int) (24 * getDensity());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(size / 10f);
        paint.setColor(round ? AnnotationWidget.themeColor : Color.DKGRAY);
        float inset = size / 10f;
        if (round) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(inset, inset, size - inset, size - inset, paint);
        }
        if (marked) {
            paint.setStyle(Paint.Style.STROKE);
            if (round) {
                canvas.drawLine(size * 0.3f, size * 0.3f, size * 0.7f, size * 0.7f, paint);
                canvas.drawLine(size * 0.7f, size * 0.3f, size * 0.3f, size * 0.7f, paint);
            } else {
                canvas.drawLine(size * 0.25f, size * 0.5f, size * 0.45f, size * 0.7f, paint);
                canvas.drawLine(size * 0.45f, size * 0.7f, size * 0.75f, size * 0.3f, paint);
            }
        } else if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 6f, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "iconPath", e);
        }
        bitmap.recycle();
        return file.getPath();
    }

    /**
     * Colours of the sign fields.
     */
    public static class Theme {
        /**
         * Fill of a sign field on the signer's own layer: the theme colour, a quarter opaque.
         */
        public int getHighlightColor() {
            return (AnnotationWidget.themeColor & 0x00ffffff) | 0x40000000;
        }
    }
}
