/*
 * A concrete RecordDatabase that keeps ConfigRecord entries in table "a1" of database "a" at
 * schema version 1, using auto-increment ids.
 */
package app.sdk.core.data.record.store;

import android.content.Context;

import java.util.ArrayList;

import app.sdk.core.data.record.BaseRecord;
import app.sdk.core.data.record.ConfigRecord;

public class DefaultRecordDatabase extends RecordDatabase {

    private static final String NAME = "a";
    private static final int VERSION = 1;
    private static final String TABLE_NAME = "a1";
    private static final boolean USES_AUTO_INCREMENT = true;


    public DefaultRecordDatabase(Context ctx){
        // Raising VERSION triggers onUpgrade, which empties the table.
        super(ctx, NAME, VERSION);
    }


    @Override
    public ArrayList<ConfigRecord> newRecordList(){
        return new ArrayList<>();
    }


    @Override
    public String tableName(){
        return TABLE_NAME;
    }


    @Override
    public boolean usesAutoIncrement(){
        return USES_AUTO_INCREMENT;
    }


    @Override
    public BaseRecord newRecord(){
        // Every row that is read is parsed as a ConfigRecord, which matches the cast in findById.
        return new ConfigRecord();
    }


}
