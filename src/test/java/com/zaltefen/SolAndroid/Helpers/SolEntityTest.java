/*
 * Checks that scent fuel reads -1 before any reading and then the median of the last five: 40, 90,
 * 10, 50, 60 gives 50, and two zeros leave 10, 50, 60, 0, 0, whose median is 10.
 */
package com.zaltefen.SolAndroid.Helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SolEntityTest {
    @Test
    public void scentFuelIsTheMedianOfTheLastFiveReadings() {
        SolEntity entity = new SolEntity();
        entity.init();
        assertEquals(-1, entity.getScentFuel());
        entity.addScentFuelValue(40);
        assertEquals(40, entity.getScentFuel());
        for (int value : new int[]{90, 10, 50, 60})
            entity.addScentFuelValue(value);
        assertEquals(50, entity.getScentFuel());
        entity.addScentFuelValue(0);
        entity.addScentFuelValue(0);
        assertEquals(10, entity.getScentFuel());
    }
}
