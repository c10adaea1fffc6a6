/*
 * Prints, for a run by hand, what scheduling does with a registered and an unregistered backend,
 * using the real clock, a list as the store and inline execution. Each callback prints its
 * outcome; then the store and every alarm set are printed, with each alarm's delay in whole
 * seconds.
 */
package scheduling;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import X.i_2;
import X.o_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The README's example: wires the three factories, schedules an event for a known and for an
 * unknown backend, and prints the outcome. Run with: mvn -q test -Dtest=SchedulingExample
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingExample {
  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    List<String> store = new ArrayList<>();
    k1.a_2 timeSource = () -> (h0.a_2) System::currentTimeMillis;
    // Records the event's text, so the list shows the form the backend returned.
    k1.a_2 eventStore = () -> (f0.d_2) (transportContext, event) -> store.add(event.toString());
    // The backend swaps in an event whose text names it, which makes the stored entry
    // recognisable.
    Y.m_2 cct = event -> new i_2() {
      @Override
      public String toString() {
        return "event, as cct sends it";
      }
    };

    EventScheduler scheduler =
        EventSchedulerFactory.create(
                () -> (Executor) Runnable::run,
                () -> (Y.e_2) name -> "cct".equals(name) ? cct : null,
                EventStoreFactory.create(
                    () -> context, eventStore, ClockProviderFactory.create(timeSource), timeSource),
                eventStore,
                () -> (g0.b_2) Supplier::get)
            .get();
    for (String backend : new String[] {"cct", "x"}) {
      // cct reports null and x reports a failure, since the registry answers only cct.
      scheduler.schedule(
          new o_2(backend),
          new i_2(),
          error -> System.out.println("Callback for " + backend + ": " + error));
    }

    System.out.println("Store: " + store);
    // Taken after scheduling, so the delay is a little under 30 s and rounds to 30.
    long now = System.currentTimeMillis();
    for (ScheduledAlarm alarm :
        shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      System.out.println(
          "Alarm: in " + Math.round((alarm.getTriggerAtMs() - now) / 1000.0) + " s, broadcast "
              + intent.getAction() + " " + intent.getData() + " to " + intent.getPackage()
              + ", attempt " + intent.getIntExtra(EventStoreModule.EXTRA_ATTEMPT, 0));
    }
  }
}
