package eu.cylavio.ridewithme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import eu.cylavio.ridewithme.activity.RouteNavigationActivity3;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    public static class TestService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void navigationNotificationPutsServiceInForegroundAndOpensNavigation() {
        TestService service = Robolectric.setupService(TestService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationHelper.createNotificationChannel(service);
        assertNotNull(manager.getNotificationChannel(NotificationHelper.CHANNEL_ID));

        NotificationHelper.showNavigationRunningNotification(service, manager, "Heading Castle", null, "Heading next: Bridge", service);
        ShadowService shadowService = shadowOf(service);
        Notification n = shadowService.getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Heading Castle", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Heading next: Bridge", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RouteNavigationActivity3.class.getName(), opened.getComponent().getClassName());

        NotificationHelper.hideNavigationRunningNotification(service, manager, service);
        assertEquals(true, shadowService.isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(NotificationHelper.NAVIGATION_NOTIFICATION_ID));
    }
}
