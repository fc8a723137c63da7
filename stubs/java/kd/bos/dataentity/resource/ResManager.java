package kd.bos.dataentity.resource;

// Stand-in for the platform's resource manager: the default text is the text.
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
