package app.sdk.core.data.record.api;

/**
 * Marker interface with no members; nothing here uses T.
 */
public interface RecordSource<T> {

}
