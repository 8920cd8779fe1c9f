/*
 * Binder interface with one call: a state id and an optional Bundle in, a Bundle out.
 */
package com.teltario.playto.export;

import android.os.Bundle;
import android.os.IInterface;

public interface MultitaskService extends IInterface {
	Bundle queryState(int stateID, Bundle params);
}
