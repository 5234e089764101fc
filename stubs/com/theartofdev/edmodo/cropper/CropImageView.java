/*
 * Stand-in for the Android Image Cropper library's view (not served here). Only the guideline
 * setting that the app passes; this replacement crops without showing a view.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF
    }
}
