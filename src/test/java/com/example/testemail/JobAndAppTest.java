/*
 * Robolectric tests for two pieces. One starts BgJobService and checks its vibration and
 * job-finish behaviour. The other checks that the manifest application is a QtFlurryApplication
 * whose startup logs Flurry initialisation at DEBUG level.
 */
package com.example.testemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.PersistableBundle;
import android.os.Vibrator;
import android.util.Log;

import com.garnerel.factivity.QtFlurryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JobAndAppTest {

    @Test
    public void jobVibratesFinishesAndAsksToRescheduleWhenStopped() {
        BgJobService service = Robolectric.buildService(BgJobService.class).create().get();
        // Builds parameters for job id 42, leaving every other field null, empty or false.
        JobParameters params = new JobParameters(null, null, 42, new PersistableBundle(), null, null,
                0, false, false, false, null, null, null);
        // onStartJob returns true, yet the job is already marked finished when it returns.
        assertTrue(service.onStartJob(params));
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The test expects a single 200 ms vibration.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(service).getIsJobFinished());
        // The finish call is expected to pass false for rescheduling.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // A stop request, by contrast, returns true to ask for the job to be rescheduled.
        assertTrue(service.onStopJob(params));
    }

    @Test
    public void manifestApplicationStartsFlurryWithDebugLogging() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof QtFlurryApplication);
        boolean initLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            // The FlurryAgent stub logs only when logging is enabled, and at the configured level.
            // A DEBUG entry ending with the key therefore shows that logging was enabled, the
            // level was set to DEBUG and init was called.
            initLogged |= item.type == Log.DEBUG && item.msg.endsWith("with key YOUR_FLURRY_API_KEY");
        }
        assertTrue(initLogged);
    }
}
