package com.example.testemail;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Vibrator;
import android.util.Log;

import java.util.LinkedList;

public class BgJobService extends JobService {
    private static final String TAG = "SyncService";
    private final LinkedList<JobParameters> jobParamsList = new LinkedList<JobParameters>();
    MainActivity mActivity;



    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "on start job: " + params.getJobId());
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(200);
        // The vibration runs on by itself, so the job is reported finished, with no reschedule;
        // JobScheduler handles that report after this method returns.
        jobFinished(params, false);
        // Returning true tells JobScheduler the work continues after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "on stop job: " + params.getJobId());
        // Returning true asks JobScheduler to reschedule the job after it is stopped.
        return true;
    }

    public void setUiCallback(MainActivity activity){
        mActivity = activity;
    }

}
