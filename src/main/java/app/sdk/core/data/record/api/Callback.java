/*
 * Receives an integer result code together with an untyped list of data.
 */
package app.sdk.core.data.record.api;

import java.util.List;

public interface Callback {
    void onResult(int code, List data);
}
