package kd.bos.entity.datamodel;

import java.util.ArrayList;

// Stand-in for the platform's selected rows of a list: their primary keys.
public class ListSelectedRowCollection extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
