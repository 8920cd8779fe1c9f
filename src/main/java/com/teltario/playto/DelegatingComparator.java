/*
 * Adapts a Comparator to raw Object arguments by casting both to RemoteTarget first, so other
 * argument types throw ClassCastException.
 */
package com.teltario.playto;

import com.teltario.playto.export.RemoteTarget;

import java.util.Comparator;

final class DelegatingComparator implements Comparator {
	private Comparator delegate;

	DelegatingComparator(Comparator delegate) {
		this.delegate = delegate;
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		RemoteTarget left = (RemoteTarget) lhs;
		RemoteTarget right = (RemoteTarget) rhs;
		return delegate.compare(left, right);
	}

}
