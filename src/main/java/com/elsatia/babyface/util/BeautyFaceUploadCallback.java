package com.elsatia.babyface.util;

/**
 * Told when an upload of BeautyFaceUpload ends.
 */
public interface BeautyFaceUploadCallback {
    /**
     * imgPath is the path given to the upload; url is where the server serves the file, or null
     * when the file is missing or the upload failed.
     */
    void faceUploadComplete(String imgPath, String url);
}
