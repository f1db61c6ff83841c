// Stand-in for the platform API, written from the project's calls.
package kd.bos.logging;

/** Logs go to stderr: errors always, info only with -Dstub.log=info. */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            public void info(String message, Object... args) {
                if ("info".equals(System.getProperty("stub.log"))) {
                    print("INFO", name, message, args);
                }
            }

            public void error(String message, Object... args) {
                print("ERROR", name, message, args);
            }

            public void error(Throwable e) {
                // Only the exception's text is printed, with no stack trace, where a real logger
                // records the trace.
                print("ERROR", name, String.valueOf(e), new Object[0]);
            }
        };
    }

    private static void print(String level, String name, String message, Object[] args) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (arg instanceof Throwable && at < 0) {
                text.append(" ").append(arg);
            } else if (at >= 0) {
                text.replace(at, at + 2, String.valueOf(arg));
            }
        }
        System.err.println(level + " " + name + ": " + text);
    }
}
