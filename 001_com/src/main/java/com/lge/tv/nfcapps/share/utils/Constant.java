/*
 * Shared constants for media-store column projections, content type codes, intent actions and
 * extras, and the two local server ports. Each *_INDEX value is the position of a column in
 * IMAGE_PROJECTION or VIDEO_PROJECTION. Reordering either array therefore means updating the
 * matching indices.
 */
package com.lge.tv.nfcapps.share.utils;

import android.provider.MediaStore;

public class Constant {
    /**
     * Index 6 repeats the DATA column and index 7 repeats the _ID column, so the THUMBNAILS_DATA
     * and THUMBNAILS_ID indices read the same values as indices 1 and 0.
     */
    public static final String[] IMAGE_PROJECTION = new String[] {
        MediaStore.Images.ImageColumns._ID, // 0
        MediaStore.Images.ImageColumns.DATA, // 1
        MediaStore.Images.ImageColumns.DISPLAY_NAME,// 2
        MediaStore.Images.ImageColumns.MIME_TYPE,// 3
        MediaStore.Images.ImageColumns.SIZE,// 4
        MediaStore.Images.ImageColumns.TITLE,// 5
        MediaStore.Images.ImageColumns.DATA,// 6
        MediaStore.Images.ImageColumns._ID// 7
    };

    /**
     * Same layout as IMAGE_PROJECTION for indices 0 to 7, plus DURATION at index 8, so the video
     * indices below match the image ones up to 7.
     */
    public static final String[] VIDEO_PROJECTION = new String[] {
        MediaStore.Video.VideoColumns._ID, // 0
        MediaStore.Video.VideoColumns.DATA, // 1
        MediaStore.Video.VideoColumns.DISPLAY_NAME, // 2
        MediaStore.Video.VideoColumns.MIME_TYPE, // 3
        MediaStore.Video.VideoColumns.SIZE, // 4
        MediaStore.Video.VideoColumns.TITLE, // 5
        MediaStore.Video.VideoColumns.DATA, // 6
        MediaStore.Video.VideoColumns._ID, // 7
        MediaStore.Video.VideoColumns.DURATION // 8
    };

    public static final int IMAGE_PROJECTION_ID_INDEX = 0;
    public static final int IMAGE_PROJECTION_DATA_INDEX = 1;
    public static final int IMAGE_PROJECTION_DISPLAY_NAME_INDEX = 2;
    public static final int IMAGE_PROJECTION_MIME_TYPE_INDEX = 3;
    public static final int IMAGE_PROJECTION_SIZE_INDEX = 4;
    public static final int IMAGE_PROJECTION_TITLE_INDEX = 5;
    public static final int IMAGE_PROJECTION_THUMBNAILS_DATA_INDEX = 6;
    public static final int IMAGE_PROJECTION_THUMBNAILS_ID_INDEX = 7;

    public static final int VIDEO_PROJECTION_ID_INDEX = 0;
    public static final int VIDEO_PROJECTION_DATA_INDEX = 1;
    public static final int VIDEO_PROJECTION_DISPLAY_NAME_INDEX = 2;
    public static final int VIDEO_PROJECTION_MIME_TYPE_INDEX = 3;
    public static final int VIDEO_PROJECTION_SIZE_INDEX = 4;
    public static final int VIDEO_PROJECTION_TITLE_INDEX = 5;
    public static final int VIDEO_PROJECTION_THUMBNAILS_DATA_INDEX = 6;
    public static final int VIDEO_PROJECTION_THUMBNAILS_ID_INDEX = 7;
    public static final int VIDEO_PROJECTION_DURATION_INDEX = 8;
    
    /**
     * Content type codes carried by Contents and FolderInfo; ThumbnailLoader, for example, loads a
     * video thumbnail for any type other than CONTENTS_TYPE_PHOTO.
     */
    public static final int CONTENTS_TYPE_PHOTO = 0;
    public static final int CONTENTS_TYPE_VIDEO = 1;
   
    public static final String EXTRA_KEY_FOLDER_INFO = "com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO";
    public static final String EXTRA_KEY_CONTENTS = "com.lge.intent.extra.EXTRA_KEY_CONTENTS";
    public static final String ACTION_CLOSE_WEB_SOCKET = "com.lge.intent.action.CLOSE_WEB_SOCKET";
    public static final String ACTION_OPEN_WEB_SOCKET = "com.lge.intent.action.OPEN_WEB_SOCKET";
    public static final String ACTION_RECEIVCE_WEB_SOCKET_MESSAGE = "com.lge.intent.action.RECEIVCE_WEB_SOCKET_MESSAGE";
    public static final String EXTRA_RECEIVE_WEB_SOCKET_MESSAGE = "com.lge.intent.extra.RECEIVE_WEB_SOCKET_MESSAGE";
    
    /**
     * SimpleMessageProcesser builds its share URLs from its own SHARE_PORT string, which holds the
     * same number, so changing this constant alone does not change those URLs.
     */
    public static final int WEB_SERVER_SHARE_PORT = 12150;
    public static final int WEB_SERVER_WEB_SOCKET_PORT = 12151;
}
