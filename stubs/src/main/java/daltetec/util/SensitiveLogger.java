// Stand-in for the host application that loads this plug-in: names the logger that receives sensitive data.
package daltetec.util;

public class SensitiveLogger {
}
