// Stand-in for the platform API, written from the project's calls.
package kd.bos.orm.query;

/** Filter value meaning "empty" (null, blank text, no reference). */
public class QEmptyValue {

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "''";
    }
}
