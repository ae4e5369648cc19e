// Stand-in for the host application that loads this plug-in: string helpers.
package scanclient.util;

public class StringUtils {

    public static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
