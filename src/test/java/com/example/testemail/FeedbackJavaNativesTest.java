/*
 * Loads the native library "factivity" and calls each static method of FeedbackJavaNatives once,
 * capturing standard output. It then checks that each call produced exactly one line naming the
 * method, followed by its arguments.
 */
package com.example.testemail;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FeedbackJavaNativesTest {

    @Test
    public void everyNativeReachesTheLibraryWithItsValues() {
        System.loadLibrary("factivity");
        PrintStream stdout = System.out;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        // The assertion expects the library's lines to arrive through System.out, so that stream
        // is swapped for a UTF-8 buffer.
        System.setOut(new PrintStream(lines, true, StandardCharsets.UTF_8));
        try {
            // 48.5 and -2.25 are exact in binary, so their six-decimal forms are fixed: 48.500000
            // and -2.250000.
            FeedbackJavaNatives.sendLatLong(48.5, -2.25);
            FeedbackJavaNatives.sendLogoImgPath("/sdcard/logo.png");
            // Non-ASCII text checks that the string keeps its UTF-8 form on the way through.
            FeedbackJavaNatives.sendRecognizedText("Grüße 東京");
            FeedbackJavaNatives.sendVKHeight(320);
            FeedbackJavaNatives.sendSwKeysHeight(48);
            FeedbackJavaNatives.showShares();
            FeedbackJavaNatives.showContacts();
            FeedbackJavaNatives.showInvites();
            FeedbackJavaNatives.setTouchAvailable(1);
            FeedbackJavaNatives.setTouchRecognized(0);
        } finally {
            // Restoring stdout in finally keeps later tests' output intact even if a call throws.
            System.setOut(stdout);
        }
        // The trailing empty string makes the join end with a separator, so the last line must be
        // newline-terminated too.
        assertEquals(String.join(System.lineSeparator(),
                "sendLatLong 48.500000 -2.250000",
                "sendLogoImgPath /sdcard/logo.png",
                "sendRecognizedText Grüße 東京",
                "sendVKHeight 320",
                "sendSwKeysHeight 48",
                "showShares",
                "showContacts",
                "showInvites",
                "setTouchAvailable 1",
                "setTouchRecognized 0", ""), lines.toString(StandardCharsets.UTF_8));
    }
}
