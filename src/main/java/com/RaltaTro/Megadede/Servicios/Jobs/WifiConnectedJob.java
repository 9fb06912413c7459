/*
 * Schedules a one-off background job through the Evernote job library that runs
 * Utils.onWifiConnected once an unmetered network is available.
 */
package com.RaltaTro.Megadede.Servicios.Jobs;

import android.util.Log;

import androidx.annotation.NonNull;

import com.RaltaTro.Megadede.Utils;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class WifiConnectedJob extends Job {
    public static void schedule() {


        JobRequest.Builder builder = new JobRequest.Builder( "OnWifiConnectedJob" );

        // The job runs between 1 second and 10 minutes after scheduling. Enforced requirements
        // keep it from running without an unmetered network, and updateCurrent replaces a pending
        // job with the same tag, which must match WifiJobCreator.
        builder.setExecutionWindow( 1000L, TimeUnit.MINUTES.toMillis( 10 ) );
        builder.setRequiredNetworkType( JobRequest.NetworkType.UNMETERED );
        builder.setRequirementsEnforced( true );
        builder.setUpdateCurrent( true );
        builder.build().schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Log.d( "P-Log", "ITS WORKING!!" );
        Utils.onWifiConnected( getContext() );



        return Result.SUCCESS;
    }
}
