package app.security;

/**
 * One row of BlobDatabase's _blobInfos table, with getters and setters.
 */
public class BlobInfo {


    private String title;
    private int count;
    private String url;
    private boolean enabled;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Accepts a value and stores nothing; setTag below behaves the same way, and neither has a
     * getter.
     */
    @SuppressWarnings("unused")
    public void setNote(String stub) {
        //do nothing
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCount(int count) {
        this.count = count;

    }

    public int getCount() {
        return count;
    }


    @SuppressWarnings("unused")
    public void setTag(String stub) {
        //do nothing
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }


}
