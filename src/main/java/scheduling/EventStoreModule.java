package scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import e0.x_2;

public final class EventStoreModule {
  public static final String ACTION_SYNC = "scheduling.SYNC";
  public static final String EXTRA_ATTEMPT = "attempt";

  private EventStoreModule() {}

  /**
   * Returns a synchronizer that sets an alarm at the time the clock gives for the attempt. The
   * alarm broadcasts to this app's own package, with the backend name as the data and the attempt
   * as an extra. The data keeps one alarm per backend: a later call replaces the earlier alarm.
   */
  public static x_2 provide(
      Context context, f0.d_2 eventStore, e0.f_2 clock, h0.a_2 timeSource) {
    return (transportContext, attempt) -> {
      Intent intent =
          new Intent(ACTION_SYNC)
              .setPackage(context.getPackageName())
              .setData(Uri.fromParts("backend", transportContext.b(), null))
              .putExtra(EXTRA_ATTEMPT, attempt);
      PendingIntent operation =
          PendingIntent.getBroadcast(
              context,
              0,
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Inexact: the system may deliver the alarm later than this time.
      alarms.set(AlarmManager.RTC_WAKEUP, clock.a(attempt), operation);
    };
  }
}
