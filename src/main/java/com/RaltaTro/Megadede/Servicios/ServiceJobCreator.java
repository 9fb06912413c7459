package com.RaltaTro.Megadede.Servicios;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.RaltaTro.Megadede.Servicios.Jobs.OnWifiConnectedJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

//JobManager crea el Job cuando este map el tag del Job
public class ServiceJobCreator implements JobCreator {

	@Nullable
	@Override
	public Job create(@NonNull String tag) {
		switch (tag) {
			// The case label must equal the tag given to JobRequest.Builder, or the scheduled job
			// is never created.
			case  OnWifiConnectedJob.TAG:
				return new OnWifiConnectedJob();
			default:
				// Null tells the job manager this creator does not handle the tag.
				return null;
		}
	}
}
