/*
 * Configures the shared portal sync for unread mail, with the endpoint, the "messages" list key,
 * the mail channel and icon, and sender-plus-subject text for each message.
 */
package com.torsavik.portals;

import android.content.Context;

import org.json.JSONObject;

/** Notifies the portal's new mail: GET api/mail/unread. */
public class MailSyncWorker extends PortalSyncWorker {

    /**
     * This id must differ from WeatherAlertSyncWorker.JOB_ID, because schedule skips any id that
     * already has a pending job.
     */
    static final int JOB_ID = 7101;

    public MailSyncWorker() {
        super("api/mail/unread", "messages", PortalsApp.CHANNEL_MAIL,
                android.R.drawable.ic_dialog_email, R.string.mail_notify_title, "mail");
    }

    public static void schedule(Context ctx) {
        schedule(ctx, MailSyncWorker.class, JOB_ID);
    }

    @Override
    String text(JSONObject message) {
        return message.optString("from") + ": " + message.optString("subject");
    }
}
