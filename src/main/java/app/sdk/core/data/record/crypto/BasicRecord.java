/*
 * A record holding only a version and a label, stored in JSON under the names "a" and "b".
 * parseJson sets only the fields whose names are present and returns -1 when the text can't be
 * parsed. toJson writes both fields and leaves out a null label.
 */
package app.sdk.core.data.record.crypto;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.core.data.record.BaseRecord;

public class BasicRecord extends BaseRecord {

    private int version = 1;
    private String label = null;


    @Override
    public int parseJson(String data){

        int result = 0;

        try{
            JSONObject dataObj = new JSONObject(data);

            if(dataObj.has("a"))
                version = dataObj.getInt("a");

            if(dataObj.has("b"))
                label = dataObj.getString("b");

        } catch(JSONException e){
            e.printStackTrace();
            result = -1;
        }

        return result;

    }


    @Override
    public String toJson(){

        JSONObject record = new JSONObject();
        // Stays null when building the JSON fails.
        String json = null;

        try {
            record.put("a", version);
            record.put("b", label);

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


}
