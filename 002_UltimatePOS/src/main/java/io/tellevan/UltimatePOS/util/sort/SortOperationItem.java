/*
 * Orders operation items by ascending sequence number, for use in sorting calls.
 */
package io.tellevan.UltimatePOS.util.sort;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.util.Comparator;

public class SortOperationItem implements Comparator<OperationItem> {
    @Override
    public int compare(OperationItem o1, OperationItem o2) {
        return o1.getSequence()-o2.getSequence();
    }
}
