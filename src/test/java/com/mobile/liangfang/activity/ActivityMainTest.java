package com.mobile.liangfang.activity;

import static com.mobile.liangfang.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mobile.liangfang.R;
import com.mobile.liangfang.StandInRule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	@Before
	public void setUp() throws Exception {
		StandInRule.start();
	}

	@Test
	public void startShowsWeatherOfDefaultCity() throws Exception {
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		final TextView temp = (TextView) main.findViewById(R.id.temp);
		waitFor(() -> temp.getText().toString().endsWith("℃"));
		assertEquals("长春", ((TextView) main.findViewById(R.id.city)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.date)).getText().toString().contains("月"));
	}
}
