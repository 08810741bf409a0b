/*
 * Turns a job tag into a job: only "refresh_token_tag" yields a RefreshTokenJob; any other tag
 * returns null, meaning no job.
 */
package com.calnelix.zaki.controller.token;

import com.evernote.android.job.Job;

public class JobCreator implements com.evernote.android.job.JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "refresh_token_tag":
                return new RefreshTokenJob();
            default:
                return null;
        }
    }
}
