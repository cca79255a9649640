/*
 * Base contract for activity results: subclasses build the launch Intent from an input and parse
 * the returned result code and Intent into an output.
 */
package app.contract;

import result.SynchronousResult;

import android.content.Intent;

import androidx.fragment.app.I_2;

public abstract class ResultContract {
    public abstract Intent createIntent(I_2 context, Object input);

    // No synchronous result unless a subclass provides one.
    public SynchronousResult getSynchronousResult(I_2 context, Object input) {
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);
}
