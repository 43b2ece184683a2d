/*
 * Mutable holder for one blob row. Fields start as null, 0 and false, and no setter checks its
 * value.
 */
package app.security;

/**
 * One row of BlobDatabase's _blobInfos table, with getters and setters.
 */
public class BlobInfo {


    /**
     * blob, url and label are stored exactly as given, null and empty strings included.
     */
    private String blob;
    private int id;
    private String url;
    private boolean selected;
    private String label;

    public String getBlob() {
        return blob;
    }

    public void setBlob(String blob) {
        this.blob = blob;
    }

    /**
     * Accepts a value and stores nothing; setType below behaves the same way, and neither has a
     * getter.
     */
    @SuppressWarnings("unused")
    public void setImage(String image) {
        //do nothing
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setId(int id) {
        this.id = id;

    }

    public int getId() {
        return id;
    }


    @SuppressWarnings("unused")
    public void setType(String type) {
        //do nothing
    }


    public String getLabel() {
        return label;
    }


    public void setLabel(String label) {
        this.label = label;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * selected is only stored here and read back by isSelected.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }


}
