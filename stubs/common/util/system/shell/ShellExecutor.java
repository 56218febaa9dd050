/*
 * Stand-in for the device maker's ShellExecutor (not served by any registry): execute(command) runs the
 * command in a shell as a device without root does. It hands on to libsuperuser's Shell.SH stand-in, which,
 * when this JVM runs as root, drops to the user "nobody", so nothing can write sysfs or / on this machine.
 */
package common.util.system.shell;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

public class ShellExecutor {
    /** The command's output lines, or null when no shell could be started. */
    public static List<String> execute(String command) {
        return Shell.SH.run(command);
    }
}
