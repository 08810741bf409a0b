/*
 * Registers this package's JobCreator with the job manager when the library's receiver runs, so
 * tagged jobs can be built.
 */
package com.calnelix.zaki.controller.token;

import android.content.Context;

import com.evernote.android.job.JobManager;

public final class AddReceiver extends com.evernote.android.job.JobCreator.AddJobCreatorReceiver {

    @Override
    protected void addJobCreator(Context context, JobManager manager) {
        manager.addJobCreator(new JobCreator());
    }
}
