/*
 * Marker type for storage of records of type T; it declares no methods.
 */
package app.sdk.core.data.record.api;

public interface RecordStore<T> {

}
