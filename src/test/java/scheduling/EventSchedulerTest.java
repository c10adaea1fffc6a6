/*
 * Checks that EventSchedulerFactory, wired with EventStoreFactory and ClockProviderFactory, stores
 * the backend's form of an event, reports the outcome to the callback and sets one sync alarm per
 * backend. The clock is fixed at NOW, and the executor and guard run their work inline, so each
 * schedule call has finished, callback included, before the assertions run. Alarms are read back
 * from Robolectric's AlarmManager shadow.
 */
package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import X.i_2;
import X.o_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class EventSchedulerTest {
  private static final long NOW = 1_000_000L;

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<i_2> stored = new ArrayList<>();
  private final List<Exception> outcomes = new ArrayList<>();
  private final i_2 sent = new i_2();
  /**
   * Not final, so a test can swap in a failing store before scheduling.
   */
  private f0.d_2 store = (transportContext, event) -> stored.add(event);

  // Wired as the factories wire it, with a backend registered as "cct" only.
  private void schedule(String backendName) {
    k1.a_2 timeSource = () -> (h0.a_2) () -> NOW;
    k1.a_2 storeProvider = () -> store;
    // Builds a fresh scheduler on each call. The registry answers only cct, with a backend that
    // returns sent, so finding sent in the store shows that the backend's form was stored.
    EventSchedulerFactory.create(
            () -> (Executor) Runnable::run,
            () -> (Y.e_2) name -> "cct".equals(name) ? event -> sent : null,
            EventStoreFactory.create(
                () -> context, storeProvider, ClockProviderFactory.create(timeSource), timeSource),
            storeProvider,
            () -> (g0.b_2) Supplier::get)
        .get()
        .schedule(new o_2(backendName), new i_2(), outcomes::add);
  }

  private List<ScheduledAlarm> alarms() {
    return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  private static Intent intentOf(ScheduledAlarm alarm) {
    return shadowOf(alarm.operation).getSavedIntent();
  }

  @Test
  public void registeredBackendStoresItsEventAndSetsSyncAlarm() {
    schedule("cct");

    // A single null outcome means success.
    assertEquals(Arrays.asList((Exception) null), outcomes);
    assertEquals(Arrays.asList(sent), stored);
    ScheduledAlarm alarm = alarms().get(0);
    assertEquals(1, alarms().size());
    // Attempt 1 is 30_000 shifted left by 0, so 30 s after NOW.
    assertEquals(NOW + 30_000, alarm.getTriggerAtMs());
    // The data is backend:cct, whose scheme-specific part is the backend name.
    assertEquals("cct", intentOf(alarm).getData().getSchemeSpecificPart());
    assertEquals(context.getPackageName(), intentOf(alarm).getPackage());
    assertEquals(1, intentOf(alarm).getIntExtra(EventStoreModule.EXTRA_ATTEMPT, 0));
  }

  @Test
  public void unknownBackendIsReportedAndNothingIsStored() {
    schedule("x");

    assertEquals(1, outcomes.size());
    assertTrue(outcomes.get(0) instanceof IllegalArgumentException);
    assertEquals("Transport backend 'x' is not registered", outcomes.get(0).getMessage());
    // An unknown name fails before anything is stored or any alarm is set.
    assertTrue(stored.isEmpty());
    assertTrue(alarms().isEmpty());
  }

  @Test
  public void storeFailureReachesCallback() {
    IllegalStateException failure = new IllegalStateException("disk full");
    store = (transportContext, event) -> {
      throw failure;
    };

    schedule("cct");

    assertEquals(1, outcomes.size());
    // The store's own exception reaches the callback unchanged, and no alarm follows.
    assertSame(failure, outcomes.get(0));
    assertTrue(alarms().isEmpty());
  }

  @Test
  public void laterAttemptReplacesBackendsAlarmWithDoubledDelay() {
    e0.x_2 synchronizer =
        EventStoreModule.provide(context, store, ClockModule.provide(() -> NOW), () -> NOW);

    synchronizer.b(new o_2("cct"), 1);
    // Attempt 3 is 30_000 shifted left by 2, which gives 120_000. Its Intent differs from attempt
    // 1's only in an extra, which PendingIntent matching ignores, so it replaces the earlier
    // alarm; other has its own data and keeps a separate alarm.
    synchronizer.b(new o_2("cct"), 3);
    synchronizer.b(new o_2("other"), 1);

    assertEquals(2, alarms().size());
    for (ScheduledAlarm alarm : alarms()) {
      boolean cct = "cct".equals(intentOf(alarm).getData().getSchemeSpecificPart());
      assertEquals(cct ? NOW + 120_000 : NOW + 30_000, alarm.getTriggerAtMs());
      assertEquals(cct ? 3 : 1, intentOf(alarm).getIntExtra(EventStoreModule.EXTRA_ATTEMPT, 0));
    }
  }
}
