/*
 * Checks that the comparator built from five sort keys and wrapped by decending orders a mixed
 * list of Wfd and Dmr targets. Priority decides first, then availability, can-connect, remembered
 * and name. The same comparator, with its arguments in the same order, drives every tie-break.
 */
package com.teltario.playto;

import static org.junit.Assert.assertEquals;

import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.Wfd;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SortTargetListTest {

    /**
     * Builds a Wfd whose status goes in as its priority, with the three flags set explicitly so
     * each tie-break case can be staged.
     */
    private static Wfd wfd(String name, int status, boolean available, boolean canConnect, boolean remembered) {
        Wfd w = new Wfd();
        w.setDeviceName(name);
        w.setPriority(status);
        w.setIsAvailable(available);
        w.setCanConnect(canConnect);
        w.setIsRemembered(remembered);
        return w;
    }

    /**
     * Only the name and priority are set; every other field keeps the Dmr's defaults.
     */
    private static Dmr dmr(String name, int status) {
        Dmr d = new Dmr();
        d.setDeviceName(name);
        d.setPriority(status);
        return d;
    }

    @Test
    public void mixedListIsOrderedByStatusAvailabilityCanConnectRememberedThenName() {
        List<RemoteTarget> targets = new ArrayList<>(Arrays.asList(
                wfd("Alpha", 0, false, true, true),
                wfd("Bravo", 0, true, false, true),
                wfd("Charlie", 0, true, true, false),
                wfd("Echo", 0, true, true, true),
                wfd("Delta", 0, true, true, true),
                wfd("Lounge", 1, false, false, false),
                dmr("Den", 1),
                dmr("Kitchen", 2)));

        // as DmrManager and WfdManager sort their lists
        Collections.sort(targets, SortTargetList.RemoteTargetComparator.decending(SortTargetList.RemoteTargetComparator.getComparator(
                SortTargetList.RemoteTargetComparator.STATUS_SORT,
                SortTargetList.RemoteTargetComparator.AVAILABLE_SORT,
                SortTargetList.RemoteTargetComparator.CAN_CONNECT_SORT,
                SortTargetList.RemoteTargetComparator.REMEMBER_SORT,
                SortTargetList.RemoteTargetComparator.NAME_SORT)));

        List<String> names = new ArrayList<>();
        for (RemoteTarget t : targets) {
            names.add(t.getDeviceName());
        }
        // Kitchen leads on priority 2. Among the priority-0 targets, Alpha is last as the only
        // unavailable one. Bravo beats it by being available, Charlie beats Bravo by being able to
        // connect, and Delta and Echo beat Charlie by being remembered. Delta and Echo tie on
        // every flag and are expected in alphabetical order.
        assertEquals(Arrays.asList("Kitchen", "Den", "Lounge", "Delta", "Echo", "Charlie", "Bravo", "Alpha"), names);
    }
}
