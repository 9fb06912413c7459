/*
 * Maps job tags to Job instances for the job library; the Wi-Fi job tag, which must match
 * WifiConnectedJob.schedule, is the only one it knows.
 */
package com.RaltaTro.Megadede.Servicios;

import com.RaltaTro.Megadede.Servicios.Jobs.WifiConnectedJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class WifiJobCreator implements JobCreator {

    @Override
    public Job create( String tag) {
        switch (tag) {
            case "OnWifiConnectedJob":
                return new WifiConnectedJob();
        }
        // Returning null tells the library this creator does not handle the tag.
        return null;
    }
}
