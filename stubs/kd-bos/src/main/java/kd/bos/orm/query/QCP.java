// Stand-in for the platform API, written from the project's calls.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}
