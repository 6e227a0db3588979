/*
 * Base record with a string id and a live, initially empty list of per-locale rows of type L that
 * callers add to directly.
 */
package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMainEntity<L extends AbstractMainEntityL> {
    private String id;
    private List<L> localeCollection = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<L> getLocaleCollection() {
        return localeCollection;
    }
}
