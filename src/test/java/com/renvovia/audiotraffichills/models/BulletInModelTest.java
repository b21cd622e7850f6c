/*
 * Checks that BulletInModel.COMPARATOR puts new bulletins first and orders each group by date,
 * newest first.
 */
package com.renvovia.audiotraffichills.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BulletInModelTest {

    private static BulletInModel bulletIn(long id, long date, boolean isNew) {
        return new BulletInModel(id, "Title " + id, "Tampa", "url" + id, date, isNew);
    }

    @Test
    public void comparatorPutsNewBulletinsFirstAndNewestFirstWithinEach() {
        List<BulletInModel> bulletIns = new ArrayList<>(Arrays.asList(
                bulletIn(1, 100, false), bulletIn(2, 300, true), bulletIn(3, 200, false), bulletIn(4, 50, true)));
        // Traced: the new bulletins are 2 (date 300) and 4 (date 50), giving 2 then 4; the old
        // ones are 3 (200) and 1 (100), giving 3 then 1; so the order is [2, 4, 3, 1].
        Collections.sort(bulletIns, BulletInModel.COMPARATOR);
        long[] order = new long[bulletIns.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = bulletIns.get(i).getId();
        }
        assertEquals("[2, 4, 3, 1]", Arrays.toString(order));
    }
}
