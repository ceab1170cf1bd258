package com.talnemex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Util's list helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** Equal values count as repeated even when they are distinct objects. */
	@Test
	public void removeRepeatedValuesDropsEqualStrings() {
		List<String> names = new ArrayList<String>(Arrays.asList("b", new StringBuilder("a").toString(), new StringBuilder("b").toString(), "a"));
		assertEquals(Arrays.asList("a", "b"), Util.removeRepeatedValues(names));
	}
}
