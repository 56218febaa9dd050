/*
 * Stand-in for libsuperuser's Shell (not served by any registry): only the members the app calls.
 * SH runs the command in a shell as an app on a device without root would: with the device's PATH
 * (/system/bin, /system/xbin: on this machine only the shell's own commands are found, so adb, setprop or
 * reboot meant for a device can't run here) and, when this JVM runs as root, as the unprivileged user
 * "nobody", so a sysfs or / write can't act on this machine. SU answers as a device without root: su is
 * never run, the result is null.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SH {
        /** The command's standard output, one entry a line; null when no shell could be started. */
        public static List<String> run(String command) {
            List<String> commandLine = new ArrayList<>();
            if ("root".equals(System.getProperty("user.name"))) {
                commandLine.add("/usr/bin/setpriv");
                commandLine.add("--reuid=nobody");
                commandLine.add("--regid=nogroup");
                commandLine.add("--clear-groups");
            }
            commandLine.add("/bin/sh");
            commandLine.add("-c");
            commandLine.add(command);
            try {
                ProcessBuilder builder = new ProcessBuilder(commandLine).redirectErrorStream(false);
                builder.environment().put("PATH", "/system/bin:/system/xbin");
                Process process = builder.start();
                // libsuperuser writes the command to the shell's standard input and then exits;
                // here it goes in as the -c argument, so the command reads an already-closed
                // input.
                process.getOutputStream().close();
                List<String> lines = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        lines.add(line);
                    }
                }
                process.waitFor();
                return lines;
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public static class SU {
        /** No root here: as libsuperuser does when su is missing or refused, null. */
        public static List<String> run(String command) {
            return null;
        }
    }
}
