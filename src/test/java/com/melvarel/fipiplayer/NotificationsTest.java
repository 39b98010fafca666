/*
 * Robolectric tests of the notifications list screen and the push messaging service. The screen's
 * list is filled from the test server, and tapping a row opens a dialog with that notification's
 * title and content; the service test hands a data-only message straight to onMessageReceived and
 * reads the log.
 */
package com.melvarel.fipiplayer;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationsTest extends AppHarness {

    @Test
    public void notificationsAreListedAndReadInADialog() {
        NotificationsActivity notifications = open(NotificationsActivity.class);
        RecyclerView list = notifications.findViewById(R.id.notifications);
        // The test server holds two notifications; the count is awaited because the list fills
        // after the screen opens.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Row 1 is the second notification, whose title and text the dialog must show and whose
        // close button must dismiss it.
        click(list, 1);
        AlertDialog dialog = waitForDialog();
        assertEquals("Pemeliharaan server", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Layanan berhenti sebentar pada Minggu pukul 02.00 WIB.",
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.close_notification).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pushMessageTypeIsLogged() {
        // The service is built and created by Robolectric and called directly with a message
        // holding only a type in its data.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("type", "new_message");
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Message type: new_message")));
    }
}
