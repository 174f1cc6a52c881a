package com.talrifen.timer;

import static org.junit.Assert.assertEquals;

import com.obtalor.ers.pentaone.AppStart;
import com.obtalor.ers.pentaone.R;
import com.talrifen.view.TalrifenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The engine's interval timers through TalrifenLayout.insertNewTimer / deleteTimer. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

	private static long ticks(String line) {
		return AppStart.engine().stream().filter(line::equals).count();
	}

	/** Lets the timers run for the given time. */
	private static void run(long millis) {
		long[] end = {System.currentTimeMillis() + millis};
		AppStart.waitFor(() -> System.currentTimeMillis() > end[0], millis + " ms");
	}

	@Test
	public void intervalTimerTicksUntilDeleted() {
		TalrifenLayout layout = AppStart.runtime().findViewById(R.id.talrifen_layout);
		// a manager made just now, whose worker may not have made its handler yet
		ReflectionHelpers.setStaticField(TimerManager.class, "inst", null);
		TimerManager.createInstance();
		AppStart.mark();
		layout.insertNewTimer(1, 7, 100);
		AppStart.waitFor(() -> ticks("IntervalKickTimer 7 1") >= 3, "three ticks");
		layout.deleteTimer(1, 7);
		run(300);
		long stopped = ticks("IntervalKickTimer 7 1");
		run(500);
		assertEquals(stopped, ticks("IntervalKickTimer 7 1"));
	}

	@Test
	public void oneShotFiresOnceAndBadIdsAreIgnored() {
		TalrifenLayout layout = AppStart.runtime().findViewById(R.id.talrifen_layout);
		AppStart.mark();
		layout.insertNewTimer(1, -10008, 50);
		layout.insertNewTimer(1, -1, 50);
		layout.deleteTimer(1, 99);
		AppStart.engine("IntervalKickTimer -10008 1");
		run(500);
		assertEquals(1, ticks("IntervalKickTimer -10008 1"));
		assertEquals(0, AppStart.engine().stream().filter(line -> line.startsWith("IntervalKickTimer -1 ")).count());
	}
}
