/*
 * Stand-in for the device maker's serial-port library me.raid.libserialport (not served by any registry).
 * Finds this machine's serial devices: the drivers of type "serial" in /proc/tty/drivers, and the device nodes
 * named with each driver's device prefix (e.g. /dev/ttyS0 for /dev/ttyS), both under the "serialport.root"
 * directory (see SerialPort).
 */
package me.raid.libserialport.serialport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SerialPortFinder {

    /** The device paths, sorted, as the app opens them (e.g. "/dev/ttyS0"); empty when none is found. */
    public String[] getAllDevicesPath() {
        List<String> prefixes = new ArrayList<>();
        try {
            // e.g. "serial               /dev/ttyS       4 64-111 serial"
            for (String line : Files.readAllLines(SerialPort.onHost("/proc/tty/drivers").toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 5 && fields[fields.length - 1].equals("serial")) {
                    prefixes.add(fields[1]);
                }
            }
        } catch (IOException e) {
            return new String[0];
        }
        List<String> paths = new ArrayList<>();
        for (String prefix : prefixes) {
            // "/dev/ttyS": the nodes of /dev whose names begin with "ttyS"
            String dir = prefix.substring(0, prefix.lastIndexOf('/'));
            String name = prefix.substring(prefix.lastIndexOf('/') + 1);
            File[] files = SerialPort.onHost(dir).listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.getName().startsWith(name) && !file.isDirectory()) {
                    paths.add(dir + "/" + file.getName());
                }
            }
        }
        Collections.sort(paths);
        return paths.toArray(new String[0]);
    }
}
