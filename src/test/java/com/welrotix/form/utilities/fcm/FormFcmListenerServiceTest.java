/*
 * Feeds push messages to FormFcmListenerService and checks what they cause. The cases are
 * notifications in the background, delivery to open screens in the foreground, closing a form,
 * kiosk returns, topic subscriptions and session timeout. Before each test a FormServer starts,
 * the app points at it, and signIn leaves a running FormListActivity in list. processImportance
 * decides whether the service sees the process as foreground or background, and deliver builds and
 * hands over one message. Results are read from the notification manager, from started intents and
 * from activity state.
 */
package com.welrotix.form.utilities.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.welrotix.form.testing.StartHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.welrotix.form.R;
import com.welrotix.form.testing.StartHost;
import com.welrotix.form.ui.activities.DummyPushActivity;
import com.welrotix.form.ui.activities.FormDetailActivity;
import com.welrotix.form.ui.activities.FormListActivity;
import com.welrotix.form.ui.activities.LoginActivity;
import com.welrotix.form.ui.activities.TemplateListActivity;
import com.welrotix.form.ui.helpers.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import formserver.FormServer;

/**
 * Push messages handed to the service as the platform hands them (an intent made from a
 * RemoteMessage's bundle), the kiosk return they cause, session expiry and sign-out. Each test
 * signs in against the stand-in form server first, which subscribes the session to its user's
 * topic and brings the user's draft 500 to the form list.
 */
@RunWith(RobolectricTestRunner.class)
public class FormFcmListenerServiceTest {
    private FormServer server;
    private Application app;
    /**
     * signIn replaces this controller, so the kiosk test works with the list from its second
     * sign-in.
     */
    private ActivityController<FormListActivity> list;

    @Before
    public void setUp() throws Exception {
        server = FormServer.start(0, new File(FormServer.DEFAULT_STORE));
        app = StartHost.startApplication("http://127.0.0.1:" + server.getPort() + "/");
        signIn();
    }

    /** Signs in as ana through the login screen and starts the form list it opens. */
    private void signIn() throws Exception {
        // Built without an intent, the login screen takes the normal typed sign-in path.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent next = StartHost.signIn(screen.get(), "DEMO", "ana", "secret");
        list = Robolectric.buildActivity(FormListActivity.class, next).setup();
        screen.pause().stop(); // covered by the form list, as on a device
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void typeOneInTheBackgroundNotifiesAndTheFormOpensFromIt() throws Exception {
        // A cached process counts as background, so the message becomes a notification.
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        deliver("form_DEMO_12", 1, "500");

        // Tapping opens DummyPushActivity. Starting it and then resuming the list lets the list
        // open the pushed form.
        Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertEquals(DummyPushActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(DummyPushActivity.class, tap).setup();
        list.pause().resume();

        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(FormDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("500", opened.getStringExtra("formId"));
    }

    @Test
    public void typeTwoClosesTheOpenForm() throws Exception {
        // The form screen is open in the foreground, so the close message can reach it.
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Intent open = new Intent(app, FormDetailActivity.class).putExtra("formId", "500");
        FormDetailActivity form = Robolectric.buildActivity(FormDetailActivity.class, open).setup().get();

        // Message type 2 for form 500 finishes the detail screen that shows that form.
        deliver("form_DEMO_12", 2, "500");

        assertTrue(form.isFinishing());
    }

    @Test
    public void foregroundMessageReachesTheScreensReceiver() throws Exception {
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        deliver("form_DEMO_12", 1, "500");

        // Sending the PendingIntent acts out a tap. The list opens the form asynchronously, so the
        // test waits for the result.
        onlyNotification().contentIntent.send();
        Intent opened = waitFor(() -> shadowOf(list.get()).getNextStartedActivity());

        assertEquals(FormDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("500", opened.getStringExtra("formId"));
    }

    @Test
    public void eachForegroundNotificationKeepsItsOwnMessage() throws Exception {
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        deliver("form_DEMO_12", 1, "500");
        // Advancing the clock by one millisecond makes the second delivery happen at a later
        // main-looper time than the first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        deliver("form_DEMO_12", 1, "501");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> forms = new HashSet<>();
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            // Push_Data holds the serialized PushMessage. Collecting its form ids shows that each
            // notification kept its own message instead of both carrying the latest one.
            forms.add(((PushMessage) tap.getSerializableExtra("Push_Data")).getFormId());
        }
        assertEquals(new HashSet<>(Arrays.asList("500", "501")), forms);
    }

    @Test
    public void signInSubscribesItsTopicAndAnotherTopicsMessageUnsubscribesThatOne() throws Exception {
        // The session belongs to user 12, so a message on user 3's topic shows no notification.
        deliver("form_DEMO_3", 1, "500");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // Firebase Messaging queues the topic operations in its store before they reach the server.
        SharedPreferences topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // The lambda waits until the unsubscribe for the foreign topic has been queued.
        String queue = waitFor(() -> {
            String operations = topics.getString("topic_operation_queue", "");
            return operations.contains("U!form_DEMO_3") ? operations : null;
        });
        // The sign-in subscription for the session's own topic stays ahead of the unsubscribe
        // caused by the foreign message.
        assertTrue(queue, queue.endsWith("S!form_DEMO_12,U!form_DEMO_3,"));
    }

    @Test
    public void kioskMessageReturnsToTheFormListWhichOpensTheForm() throws Exception {
        int port = server.getPort();
        server.stop();
        // Restarting on the same port keeps the app's base URL valid, and the text replacement
        // turns the company's kiosk flag on.
        server = StartHost.serveStore(port, store -> store.replace("<modo_quiosco>false", "<modo_quiosco>true"));
        signIn(); // the company's kiosk setting comes with the sign-in
        list.get().findViewById(R.id.layout_templates).performClick();
        TemplateListActivity templates = Robolectric.buildActivity(TemplateListActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // Stopping the list leaves the template screen as the visible one when the message
        // arrives.
        list.pause().stop();

        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        deliver("form_DEMO_12", 1, "500");
        // With kiosk on, the message makes the template screen start the form list.
        Intent back = shadowOf(templates).getNextStartedActivity();
        assertEquals(FormListActivity.class.getName(), back.getComponent().getClassName());
        list.restart().newIntent(back).resume(); // brought to the front, as CLEAR_TOP and SINGLE_TOP do

        // On the new intent the list opens the pushed form 500.
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(FormDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("500", opened.getStringExtra("formId"));
    }

    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        list.pause().stop();
        // Idling for a second lets the work posted by stopping run before the activity date is
        // moved.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Moving the last activity time back five hours (18,000,000 ms) makes the session look
        // idle when the list restarts.
        BaseApplication.lastActivityDate = new Date(System.currentTimeMillis() - 5 * 3600 * 1000L);

        list.restart();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The list sends the user to login and finishes itself.
        assertTrue(list.get().isFinishing());
    }

    /** A message for the topic, as FCM hands it to the app's messaging service. */
    private void deliver(String topic, int type, String formId) {
        Bundle data = new Bundle();
        // The topic travels in the "from" key with the "/topics/" prefix, and this decides whether
        // the message belongs to the signed-in session.
        data.putString("from", "/topics/" + topic);
        // Each call gets a fresh message id, since the messaging service drops an id it has
        // recently seen.
        data.putString("google.message_id", "0:" + System.nanoTime());
        data.putLong("google.sent_time", System.currentTimeMillis());
        data.putString("IdTipo", String.valueOf(type));
        data.putString("IdFormulario", formId);
        // RemoteMessage.toIntent turns the bundle into an intent, and the RECEIVE action routes
        // handleIntent to message handling.
        Intent intent = new RemoteMessage(data).toIntent();
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        Robolectric.setupService(FormFcmListenerService.class).handleIntent(intent);
        // Idling runs the notifications and broadcasts that the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Fails unless exactly one notification is shown.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private void processImportance(int importance) {
        // The shadow activity manager reports this single process. The service checks its
        // importance to choose between foreground and background handling.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
