/*
 * Sorts CamoramaEntity objects by shooting time, newest first; arguments that are not
 * CamoramaEntity fail at the cast.
 */
package com.evtenor.app.camorama.general;

import com.evtenor.app.camorama.entity.CamoramaEntity;

import java.util.Comparator;

public class ComparatorDate implements Comparator {

    public int compare(Object shootTime1, Object shootTime2) {
        CamoramaEntity camoramaEntity1 = (CamoramaEntity) shootTime1;
        CamoramaEntity camoramaEntity2 = (CamoramaEntity) shootTime2;
        if (camoramaEntity1 != null && camoramaEntity2 != null) {
            long time1 = camoramaEntity1.getShootingTime();
            long time2 = camoramaEntity2.getShootingTime();
            // The arguments are swapped: with times 100 and 200, Long.compare(200, 100) returns 1,
            // so the older entity sorts later.
            return Long.compare(time2, time1);
        }

        // If either entity is null, the pair is reported as equal.
        return 0;
    }

}
