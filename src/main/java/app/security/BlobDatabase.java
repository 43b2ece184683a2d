/*
 * Manages a SQLite database named "_blobManager" with a single table, _blobInfos, whose rows map
 * to BlobInfo objects. deleteAll reads every row's id and deletes the rows one by one.
 * getSortedBlobInfos loads all columns and returns selected rows before unselected ones. The
 * _selected column holds text, which is read back through Boolean.parseBoolean.
 */
package app.security;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BlobDatabase extends SQLiteOpenHelper {

    public BlobDatabase(Context context) {
        // Schema version 1. Raising it makes SQLiteOpenHelper call onUpgrade, which discards all
        // existing rows.
        super(context, "_blobManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // _blob, _selected and _type are NOT NULL, so inserts must supply them.
        database.execSQL("create table _blobInfos(_id integer primary key autoincrement, "+
                "_blob text not null, "+
                "_url text, "+
                "_selected text not null, "+
                "_label text, "+
                "_image text, "+
                "_type text not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Dropping the table loses every stored row before the table is recreated empty.
        database.execSQL("DROP TABLE IF EXISTS _blobInfos");
        onCreate(database);
    }

    public int deleteAll(){
        // All rows are read first, and each one is then deleted by _id. Only the id, which
        // holds _id, is used for the delete.
        ArrayList<BlobInfo> blobInfos = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from _blobInfos", null);
        // The other columns read here are not used by the delete loop.
        if (c.moveToFirst()) {
            do {
                BlobInfo blobInfo = new BlobInfo();
                blobInfo.setId(c.getInt(c.getColumnIndex("_id")));
                blobInfo.setBlob(c.getString(c.getColumnIndex("_blob")));
                blobInfo.setType(c.getString(c.getColumnIndex("_type")));
                blobInfo.setUrl(c.getString(c.getColumnIndex("_url")));
                blobInfos.add(blobInfo);
            } while (c.moveToNext());
        }

        db = this.getWritableDatabase();
        for(int i=0; i < blobInfos.size(); i++) {
            db.delete("_blobInfos", "_id = ?", new String[]{String.valueOf(blobInfos.get(i).getId())});
        }

        c.close();
        db.close();
        // Returns 0 whether or not any rows existed or were deleted.
        return 0;
    }

    /**
     * Each pass keeps the query's relative order, and the query has no ORDER BY. For example, rows
     * A(false), B(true), C(false), D(true) come back as B, D, A, C.
     */
    public ArrayList<BlobInfo> getSortedBlobInfos(){
        ArrayList<BlobInfo> blobInfos = new ArrayList<BlobInfo>();
        ArrayList<BlobInfo> sortedBlobInfos = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from _blobInfos", null);
        if (c.moveToFirst()) {
            do {
                BlobInfo blobInfo = new BlobInfo();
                blobInfo.setId(c.getInt(c.getColumnIndex("_id")));
                blobInfo.setBlob(c.getString(c.getColumnIndex("_blob")));
                blobInfo.setType(c.getString(c.getColumnIndex("_type")));
                blobInfo.setUrl(c.getString(c.getColumnIndex("_url")));
                blobInfo.setLabel(c.getString(c.getColumnIndex("_label")));
                blobInfo.setImage(c.getString(c.getColumnIndex("_image")));

                // Only "true", in any letter case, counts as selected. Any other text, such as "1"
                // or "yes", reads as false.
                blobInfo.setSelected(Boolean.parseBoolean(c.getString(c.getColumnIndex("_selected"))));
                blobInfos.add(blobInfo);
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // selected entries first, then the others
        for (int i=0;i<blobInfos.size();i++){
            if(blobInfos.get(i).isSelected()){
                sortedBlobInfos.add(blobInfos.get(i));
            }
        }

        for (int i=0;i<blobInfos.size();i++){
            if(!blobInfos.get(i).isSelected()){
                sortedBlobInfos.add(blobInfos.get(i));
            }
        }

        return sortedBlobInfos;
    }
}
