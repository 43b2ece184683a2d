/*
 * Abstract base for records that keep a numeric id and a raw data string, and whose subclasses
 * convert their own fields to and from JSON text.
 */
package app.sdk.core.data.record;

public abstract class BaseRecord {

    protected long id = 0;
    protected String data = null;


    public long getId(){
        return this.id;
    }


    public void setId(long id){
        this.id = id;
    }


    public void setData(String data){
        this.data = data;
    }


    public abstract int parseJson(String data);


    public String getData(){
        return this.data;
    }


    public abstract String toJson();


}
