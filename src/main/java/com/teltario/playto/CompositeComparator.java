/*
 * Orders RemoteTarget objects with a chain of comparators, moving to the next one only on a tie.
 * The array is stored as given and walked from the start on every compare.
 */
package com.teltario.playto;

import com.teltario.playto.export.RemoteTarget;

import java.util.Comparator;

final class CompositeComparator implements Comparator {
	private SortTargetList.RemoteTargetComparator[] comparators;

	CompositeComparator(SortTargetList.RemoteTargetComparator[] delegates) {
		this.comparators = delegates;
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		RemoteTarget left = (RemoteTarget) lhs;
		RemoteTarget right = (RemoteTarget) rhs;
		int count = comparators.length;
		int index = 0;

		// The first comparator that tells the targets apart decides
		int value;
		do {
			// Reached when every comparator tied or the array is empty, so the targets count as
			// equal.
			if (index >= count) {
				return 0;
			}

			SortTargetList.RemoteTargetComparator compar = comparators[index];
			value = compar.compare(left, right);
			index += 1;
		} while (value == 0);

		return value;
	}
}
