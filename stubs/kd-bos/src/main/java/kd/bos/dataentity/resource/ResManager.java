// Stand-in for the platform API, written from the project's calls.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text, formatted with String.format only when arguments are given. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
