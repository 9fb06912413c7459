/*
 * Defines a background job that runs the app's Wi-Fi-connected routine, plus a scheduler that
 * queues it to run only on an unmetered network.
 */
package com.RaltaTro.Megadede.Servicios.Jobs;

import android.support.annotation.NonNull;
import android.util.Log;

import com.RaltaTro.Megadede.Utils;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class OnWifiConnectedJob extends Job {

	/**
	 * The job creator matches this tag to build the job, so both must stay identical.
	 */
	public static final String TAG = "OnWifiConnectedJob";

	@NonNull
	@Override
	protected Result onRunJob(Params params) {
		Log.d("P-Log","ITS WORKING!!");
		Utils.onWifiConnected(getContext());
		return Result.SUCCESS;
	}

	public static void scheduleJob() {
		// Runs between one second and ten minutes after scheduling, waits for an unmetered
		// network, and replaces any pending request with this tag, so repeated calls keep only
		// one.
		new JobRequest.Builder(OnWifiConnectedJob.TAG)
				.setExecutionWindow(1_000L ,600_000L)
				.setRequiredNetworkType(JobRequest.NetworkType.UNMETERED)
				.setRequirementsEnforced(true)
				.setUpdateCurrent(true)
				.build()
				.schedule();
	}
}
