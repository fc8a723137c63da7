// Stand-in for the platform's QFilter operators.
package kd.bos.orm.query;

/**
 * Only three operators here, while the platform's QCP also defines others, such as like.
 */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
}
