package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Names of binder entities: display names, names made unique within a folder ("a.pdf" becomes
 * "a (1).pdf"), file-type icons, and the ownership and time rules for deleting a file.
 */
public class EntityNames {

    public static String getName(EntityBase entity) {
        String name = null;
        if (entity instanceof BinderFile) {
            name = ((BinderFile) entity).getName();
        } else if (entity instanceof Page) {
            name = FileUtils.getDisplayName(entity);
        } else if (entity instanceof BinderFolder) {
            name = ((BinderFolder) entity).getName();
        } else if (entity instanceof TodoItem) {
            name = ((TodoItem) entity).getName();
        }
        return name == null ? "" : name;
    }

    /**
     * Unique names for copying or moving entities into a folder that already holds
     * existingNames: each name is unique among those and among the names given before it.
     */
    public static List<String> getNames(List<? extends EntityBase> entities, List<String> existingNames) {
        List<String> taken = existingNames == null ? new ArrayList<String>() : new ArrayList<>(existingNames);
        List<String> names = new ArrayList<>();
        if (entities != null) {
            for (EntityBase entity : entities) {
                String name = createUniqueName(getName(entity), taken);
                taken.add(name);
                names.add(name);
            }
        }
        return names;
    }

    public static String makeUniqueName(String name, List<BinderFile> files) {
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (BinderFile file : files) {
                names.add(file.getName());
            }
        }
        return createUniqueName(name, names);
    }

    /**
     * name itself when no entry of names equals it (ignoring case), else the first free
     * "base (n).ext".
     */
    public static String createUniqueName(String name, List<String> names) {
        if (name == null) {
            name = "";
        }
        Set<String> taken = new HashSet<>();
        if (names != null) {
            for (String n : names) {
                if (n != null) {
                    taken.add(n.toLowerCase());
                }
            }
        }
        if (!taken.contains(name.toLowerCase())) {
            return name;
        }
        String ext = FileTypeUtils.getExtension(name);
        String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
        String suffix = ext.isEmpty() ? "" : "." + name.substring(name.length() - ext.length());
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + suffix;
            if (!taken.contains(candidate.toLowerCase())) {
                return candidate;
            }
        }
    }

    public static int getFileIcon(int fileType) {
        switch (fileType) {
            case FileTypeUtils.TYPE_IMAGE:
                return R.drawable.file_image;
            case FileTypeUtils.TYPE_VIDEO:
                return R.drawable.file_video;
            case FileTypeUtils.TYPE_AUDIO:
                return R.drawable.file_audio;
            case FileTypeUtils.TYPE_PDF:
                return R.drawable.file_pdf;
            case FileTypeUtils.TYPE_WORD:
                return R.drawable.file_word;
            case FileTypeUtils.TYPE_EXCEL:
                return R.drawable.file_excel;
            case FileTypeUtils.TYPE_POWERPOINT:
                return R.drawable.file_ppoint;
            case FileTypeUtils.TYPE_TEXT:
                return R.drawable.file_text;
            case FileTypeUtils.TYPE_ZIP:
                return R.drawable.file_zip;
            default:
                return R.drawable.file_type_default;
        }
    }

    public static int getFileTypeIcon(String extension) {
        return getFileIcon(FileTypeUtils.getFileType("x." + extension));
    }

    /**
     * A file may be deleted while it is younger than deleteTime (ms); a negative deleteTime means
     * no limit.
     */
    public static boolean canDelete(BinderFile file, long deleteTime) {
        if (file == null) {
            return false;
        }
        return deleteTime < 0 || System.currentTimeMillis() - file.getCreatedTime() <= deleteTime;
    }

    public static boolean isFileDeletable(BinderFile file, long deleteTime) {
        return canDelete(file, deleteTime);
    }

    public static boolean isSignatureOwner(SignatureFile file) {
        if (file == null) {
            return false;
        }
        Member creator = file.getCreator();
        return creator != null && creator.isMyself();
    }

    /**
     * A resource that holds a web address rather than a document.
     */
    public static boolean isLinkResource(PageResource resource) {
        if (resource == null) {
            return false;
        }
        String type = resource.getContentType();
        return "text/uri-list".equals(type) || "url".equals(FileTypeUtils.getExtension(resource.getName()));
    }
}
