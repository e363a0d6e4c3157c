/*
 * Stand-in for Google Cloud Messaging (the push service), which is not served and cannot be
 * reached here. It has only the members that the app calls: register hands out a new token for
 * the sender, unregister gives the device's token up. No message is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        return senderIds[0] + ":" + UUID.randomUUID();
    }

    public void unregister() throws IOException {
    }
}
