package app.sdk.core.data.record.api;

/**
 * Fetches the records described by a request of type T and reports them to the callback.
 */
public interface RecordSource<T> {

    int fetch(int requestId, T request, Callback callback);
}
