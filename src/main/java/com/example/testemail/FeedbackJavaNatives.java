/*
 * Declares static native methods, implemented in native code, that take location, a logo image
 * path, recognized text, two heights and touch flags; three more take no arguments.
 */
package com.example.testemail;

class FeedbackJavaNatives {
    public static native void sendLatLong(double latitude, double longitude);
    public static native void sendLogoImgPath(String logoImgPath);
    public static native void sendRecognizedText(String text);
    public static native void sendVKHeight(int VKHeight);
    public static native void sendSwKeysHeight(int SwKeysHeight);
    public static native void showShares();
    public static native void showContacts();
    public static native void showInvites();
    public static native void setTouchAvailable(int isTouch);
    public static native void setTouchRecognized(int isTouch);
}
