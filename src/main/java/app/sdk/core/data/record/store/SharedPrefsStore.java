/*
 * Keeps records in a private SharedPreferences file, with one string entry per record keyed by its
 * id in decimal. save writes the record's JSON, encoded first when a codec is set. load looks up
 * the same key, decodes the text and parses it into the record passed in. The static helpers open
 * the preferences file on each call and turn any exception into false or null.
 */
package app.sdk.core.data.record.store;

import android.content.Context;
import android.content.SharedPreferences;

import app.sdk.core.data.record.BaseRecord;
import app.sdk.core.data.record.api.Codec;
import app.sdk.core.data.record.api.RecordStore;

public class SharedPrefsStore implements RecordStore<BaseRecord> {

    private Context context = null;
    private String prefsName = null;
    private Codec codec = null;


    public SharedPrefsStore(Context context, String prefsName){
        this.context = context;
        this.prefsName = prefsName;
    }


    private static boolean hasKey(Context ctx, String prefsName, String key){

        SharedPreferences sharedPreferences = null;
        boolean result = false;

        try{
            sharedPreferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            result = sharedPreferences.contains(key);
        } catch(Exception e){
        }

        return result;
    }


    public static boolean putString(Context ctx, String prefsName, String key, String value){

        SharedPreferences sharedPreferences = null;
        SharedPreferences.Editor editor = null;
        boolean result = false;

        try{
            sharedPreferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putString(key, value);
            // commit writes synchronously and reports whether it succeeded, which save uses to
            // decide whether to throw.
            result = editor.commit();
        } catch(Exception e){
        }

        return result;
    }


    private static String getString(Context ctx, String prefsName, String key){

        SharedPreferences sharedPreferences = null;
        String result = null;

        try{
            sharedPreferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            result = sharedPreferences.getString(key, null);
        } catch(Exception e){
        }

        return result;

    }


    public long save(BaseRecord record) throws Exception {

        String data = record.toJson();
        // Records that share an id overwrite each other, so a new record with id 0 is stored under
        // the key "0".
        String key = String.valueOf(record.getId());

        if(codec != null)
            data = codec.encode(data);

        if(!putString(context, prefsName, key, data))
            throw new Exception();

        return record.getId();

    }


    public void setCodec(Codec codec){
        this.codec = codec;
    }


    public BaseRecord load(BaseRecord record) throws Exception {

        String key = String.valueOf(record.getId());
        String data = null;

        // A missing key returns null instead of throwing. A present key whose value is not a
        // string makes getString return null, so the method throws.
        if(hasKey(context, prefsName, key)){
            data = getString(context, prefsName, key);

            if(data == null)
                throw new Exception();

            if(codec != null){
                data = codec.decode(data);
            }

            // The caller's object is filled in place and then returned.
            record.parseJson(data);

            return record;

        }else{
            return null;
        }

    }


}
