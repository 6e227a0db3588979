// Stand-in for the platform's TX: each handle is a connection with a transaction of its own.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(DB.connect());
    }
}
