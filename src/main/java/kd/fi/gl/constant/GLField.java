package kd.fi.gl.constant;

/**
 * Base of the field-name constant classes.
 */
public class GLField {

    /** The property that holds a reference's raw id, e.g. "org" gives "org_id". */
    public static String id_(String field) {
        return field + "_id";
    }
}
