/*
 * A record holding a version, label, mode, key and extra value, stored in a JSON object under the
 * one-letter names "a" to "e". parseJson sets only the fields whose names are present and leaves
 * the others at their current values. toJson writes all five fields. equals compares those five
 * fields and ignores the inherited id and data.
 */
package app.sdk.core.data.record;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class ConfigRecord extends BaseRecord {

    private int version = 1;
    private String label = null;
    private int mode = -1;
    private String key = null;
    private String extra = null;


    public void setMode(int m){
        this.mode = m;
    }


    @Override
    public int parseJson(String data){

        // Returns 0 on success and -1 when the text is not a JSON object or a present value can't
        // be read as the expected type; fields read before that failure keep their new values.
        int result = 0;

        try{
            JSONObject dataObj = new JSONObject(data);

            if(dataObj.has("a"))
                version = dataObj.getInt("a");

            if(dataObj.has("b"))
                label = dataObj.getString("b");

            if(dataObj.has("c"))
                mode = dataObj.getInt("c");

            if(dataObj.has("d"))
                extra = dataObj.getString("d");

            if(dataObj.has("e"))
                key = dataObj.getString("e");
            
        } catch(JSONException e){
            e.printStackTrace();
            result = -1;
        }

        return result;

    }


    @Override
    public String toJson(){

        JSONObject record = new JSONObject();
        // Stays null if building the JSON fails. A null label, extra or key is left out of the
        // output, because org.json drops a name that is put with a null value.
        String json = null;

        try {
            record.put("a", version);
            record.put("b", label);
            record.put("c", mode);
            record.put("d", extra);
            record.put("e", key);

            json = record.toString();

        } catch(JSONException e){
            e.printStackTrace();
        }

        return json;

    }


    public void setLabel(String label){
        this.label = label;
    }


    public String getLabel(){
        return this.label;
    }


    public void setKey(String key){
        this.key = key;
    }


    public String getKey(){
        return this.key;
    }


    public void setExtra(String extra){
        this.extra = extra;
    }


    @Override
    public boolean equals(Object another){

        boolean result = false;

        if(another == null)
            return result;

        if(another == this)
            return true;

        if(another instanceof ConfigRecord){
            ConfigRecord o = (ConfigRecord) another;
            // Starts true and is cleared at the first field that differs; the else-if chain stops
            // checking at that field.
            result = true;

            if(version != o.version)
                result = false;

            else if(!Objects.equals(label, o.label))
                result = false;

            else if(!Objects.equals(key, o.key))
                result = false;

            else if(mode != o.mode)
                result = false;

            else if(!Objects.equals(extra, o.extra))
                result = false;

        }

        return result;

    }


    public String getExtra(){
        return this.extra;
    }


    public int getMode(){
        return this.mode;
    }


}
