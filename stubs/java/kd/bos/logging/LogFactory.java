package kd.bos.logging;

// Stand-in for the platform's log factory: messages go to stderr, `{}` placeholders filled in order.
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String msg) {
                print("INFO", msg, null);
            }

            public void info(String format, Object... args) {
                print("INFO", format, args);
            }

            public void error(String msg) {
                print("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", msg + " " + t, null);
            }

            public void error(String format, Object... args) {
                print("ERROR", format, args);
            }

            private void print(String level, String format, Object[] args) {
                StringBuilder sb = new StringBuilder(String.valueOf(format));
                for (int i = 0, at; args != null && i < args.length && (at = sb.indexOf("{}")) >= 0; i++) {
                    sb.replace(at, at + 2, String.valueOf(args[i]));
                }
                System.err.println(level + " " + name + " - " + sb);
            }
        };
    }
}
