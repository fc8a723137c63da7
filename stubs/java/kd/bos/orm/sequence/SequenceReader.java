// Stand-in for the platform's id sequence: new ids of a table (or entity) from the database's id generator.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    /** Fills the array with count new ids of the name and returns it. */
    public Long[] getSequences(Long[] ids, String name, int count) {
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genLongId(name);
        }
        return ids;
    }
}
