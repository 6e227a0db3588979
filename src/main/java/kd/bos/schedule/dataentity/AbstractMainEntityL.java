/*
 * One localized row of a main record: its own key, the owning record's id, a locale id and the
 * name in that locale.
 */
package kd.bos.schedule.dataentity;

public abstract class AbstractMainEntityL {
    private String pkId;
    /**
     * Holds the owning record's id; the reader sets it and the writer stores it as the row's fid.
     */
    private String id;
    private String localeId;
    private String name;

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
