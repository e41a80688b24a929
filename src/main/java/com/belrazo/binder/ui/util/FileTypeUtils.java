package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFile;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File kinds by name extension: images, documents the server converts into pages, and the icon
 * categories of the file lists.
 */
public class FileTypeUtils {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_PDF = 4;
    public static final int TYPE_WORD = 5;
    public static final int TYPE_EXCEL = 6;
    public static final int TYPE_POWERPOINT = 7;
    public static final int TYPE_TEXT = 8;
    public static final int TYPE_ZIP = 9;

    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mov", "m4v", "3gp", "avi", "mkv", "webm");
    private static final List<String> AUDIOS = Arrays.asList("mp3", "m4a", "aac", "wav", "amr", "ogg");
    private static final List<String> WORD = Arrays.asList("doc", "docx", "rtf", "odt", "pages");
    private static final List<String> EXCEL = Arrays.asList("xls", "xlsx", "csv", "ods", "numbers");
    private static final List<String> POWERPOINT = Arrays.asList("ppt", "pptx", "odp", "key");
    private static final List<String> TEXT = Arrays.asList("txt", "html", "htm");

    /**
     * The lower-case extension after the last dot of the name's last path segment, or "".
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < slash || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isImageExtension(String ext) {
        return ext != null && IMAGES.contains(ext.toLowerCase(Locale.US));
    }

    /**
     * Documents the server turns into pages: PDF, office and text files.
     */
    public static boolean isConvertibleFile(String name) {
        int type = getFileType(name);
        return type == TYPE_PDF || type == TYPE_WORD || type == TYPE_EXCEL || type == TYPE_POWERPOINT
                || type == TYPE_TEXT;
    }

    public static int getFileType(BinderFile file) {
        return file == null ? TYPE_OTHER : getFileType(file.getName());
    }

    public static int getFileType(String name) {
        String ext = getExtension(name);
        if (IMAGES.contains(ext)) {
            return TYPE_IMAGE;
        } else if (VIDEOS.contains(ext)) {
            return TYPE_VIDEO;
        } else if (AUDIOS.contains(ext)) {
            return TYPE_AUDIO;
        } else if ("pdf".equals(ext)) {
            return TYPE_PDF;
        } else if (WORD.contains(ext)) {
            return TYPE_WORD;
        } else if (EXCEL.contains(ext)) {
            return TYPE_EXCEL;
        } else if (POWERPOINT.contains(ext)) {
            return TYPE_POWERPOINT;
        } else if (TEXT.contains(ext)) {
            return TYPE_TEXT;
        } else if ("zip".equals(ext)) {
            return TYPE_ZIP;
        }
        return TYPE_OTHER;
    }
}
