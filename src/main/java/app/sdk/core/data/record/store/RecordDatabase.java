/*
 * Stores records in a single SQLite table with an integer id column and a text column that holds
 * each record's JSON, optionally passed through a Codec. save serializes and encodes a record,
 * then tries an update by id before falling back to an insert. findById and findAll decode rows
 * and parse them into objects created by newRecord. Each public operation closes the helper when
 * it finishes, so the next call reopens the database.
 */
package app.sdk.core.data.record.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.sdk.core.data.record.BaseRecord;
import app.sdk.core.data.record.ConfigRecord;
import app.sdk.core.data.record.api.Codec;
import app.sdk.core.data.record.api.RecordStore;

public abstract class RecordDatabase extends SQLiteOpenHelper implements RecordStore<BaseRecord> {

    private static final String COL_ID = "a";
    private static final String COL_DATA = "b";

    /**
     * When null, JSON is stored and read as plain text; the codec must match the one the rows were
     * written with, or decoding throws.
     */
    private Codec codec = null;


    public RecordDatabase(Context ctx, String name, int version){
        super(ctx, name, null, version);
    }


    public abstract ArrayList<ConfigRecord> newRecordList();


    public abstract String tableName();


    public abstract boolean usesAutoIncrement();


    public abstract BaseRecord newRecord();


    private BaseRecord readRecord(Cursor cursor, int[] columnIndexes){

        // The row's stored text is placed in data first and then replaced by its decoded form, so
        // parseJson always receives plain JSON.
        BaseRecord record = newRecord();
        String data;

        record.setId(cursor.getInt(columnIndexes[0]));
        record.setData(cursor.getString(columnIndexes[1]));

        try{
            if(codec != null)
                record.setData(codec.decode(record.getData()));

            data = record.getData();
            record.parseJson(data);
        } catch(Exception e){
            throw e;
        }

        return record;

    }


    private void readAll(Cursor cursor, ArrayList<BaseRecord> sink){

        int[] columnIndexes;

        if(cursor.moveToFirst()){
            // Column positions are looked up once, on the first row, and reused for every later
            // row.
            columnIndexes = columnIndexes(cursor);
            do{
                sink.add(readRecord(cursor, columnIndexes));
            } while(cursor.moveToNext());
        }

    }


    private int[] columnIndexes(Cursor cursor){
        return new int[]{ cursor.getColumnIndex(COL_ID), cursor.getColumnIndex(COL_DATA) };
    }


    private long upsert(BaseRecord record) throws Exception {

        String data = record.toJson();
        long id;

        if(data == null)
            throw new Exception();

        ContentValues values = new ContentValues();

        // The id is added to the values only for auto-increment tables with a positive id; an id
        // of 0 leaves SQLite to assign one on insert.
        if(usesAutoIncrement() && record.getId() > 0)
            values.put(COL_ID, record.getId());

        if(codec != null)
            data = codec.encode(data);

        values.put(COL_DATA, data);

        try{
            // An exception or zero updated rows falls through to the insert.
            // update gives the number of rows changed, so the record keeps its own id.
            id = writableDb().update(tableName(), values, COL_ID + "= " + record.getId(), null);
            if(id > 0){
                return record.getId();
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        try{
            // Reached for a new record or when no row has its id. A positive row id is written
            // back to the record, so a later save updates that row; a result of -1 or an exception
            // leads to the final throw.
            id = writableDb().insert(tableName(), null, values);
            if(id > 0){
                record.setId(id);
                return id;
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        throw new Exception();

    }


    private void closeQuietly(){
        try{ close(); } catch(Exception e){ e.printStackTrace(); }
    }


    private SQLiteDatabase writableDb(){
        return this.getWritableDatabase();
    }


    public long save(BaseRecord record) throws Exception {
        // The helper is closed even when upsert throws.
        try{ return upsert(record); }finally { closeQuietly(); }
    }


    public void setCodec(Codec codec){
        this.codec = codec;
    }


    @Override
    public  void onCreate(SQLiteDatabase database){
        // Creates the table with an integer primary key id, adding AUTOINCREMENT when the subclass
        // asks for it, and a text data column.
        database.execSQL("CREATE TABLE " + tableName() + "(" + COL_ID + " INTEGER PRIMARY KEY " + (usesAutoIncrement() ? "AUTOINCREMENT " : "") + "NOT NULL," + COL_DATA	+ " TEXT)");
    }


    @Override
    public  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // An upgrade deletes every row instead of migrating the rows.
        try{ db.execSQL("DELETE FROM " + tableName()); }finally { closeQuietly(); }
    }


    public long delete(BaseRecord record){
        // Returns the number of rows removed, which is 0 when no row has the record's id.
        try{ return writableDb().delete(tableName(), COL_ID + "=" + record.getId(), null); }finally { closeQuietly(); }
    }


    public ConfigRecord findById(long id){
        Cursor cursor = null;
        try{
            cursor = writableDb().query(tableName(), null, COL_ID + "=" + id, null, null, null, null);
            int[] columnIndexes = columnIndexes(cursor);
            BaseRecord record = null;
            if(cursor.moveToFirst()){
                record = readRecord(cursor, columnIndexes);
            }
            // Returns null when no row matches; otherwise the record from newRecord is cast to
            // ConfigRecord.
            return (ConfigRecord)record;
        }finally { if(cursor != null) cursor.close(); closeQuietly(); }
    }


    @SuppressWarnings("unchecked")
    public ArrayList<BaseRecord> findAll(){
        Cursor cursor = null;
        try{
            cursor = writableDb().query(tableName(), null, null, null, null, null, null);
            // The subclass's list is reused as a BaseRecord list through a raw cast; an empty
            // table gives an empty list.
            ArrayList<BaseRecord> records = (ArrayList)newRecordList();
            readAll(cursor, records);
            return records;
        }finally { if(cursor != null) cursor.close(); closeQuietly(); }
    }


}
