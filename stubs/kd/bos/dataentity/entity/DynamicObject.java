// Stand-in for the platform's DynamicObject: one row that ORM read, by property name.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class DynamicObject extends HashMap<String, Object> {
    public Object getPkValue() {
        return get("id");
    }
}
