/*
 * Stand-in for TrueTime (not served by any registry): only the members the app calls. initialize() asks an
 * NTP server through commons-net and keeps the offset of this clock; now() is this clock plus that offset.
 * The server asked is the setting "truetime.ntpHost" (host or host:port, default 127.0.0.1:123), never the
 * host the app names, so that nothing leaves this machine.
 */
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static volatile Long offsetMillis;

    private String ntpHost;
    private int timeoutMillis = 30_000;

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public TrueTime withConnectionTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    /** Asks the NTP server once; throws when it does not answer in time. */
    public void initialize() throws IOException {
        String server = System.getProperty("truetime.ntpHost", "127.0.0.1:123");
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? NtpV3Packet.NTP_PORT : Integer.parseInt(server.substring(colon + 1));
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(timeoutMillis);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host), port);
            info.computeDetails();
            if (info.getOffset() == null) {
                throw new IOException("no time from " + server + " (for " + ntpHost + ")");
            }
            offsetMillis = info.getOffset();
        } finally {
            client.close();
        }
    }

    public static Date now() {
        Long offset = offsetMillis;
        if (offset == null) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis() + offset);
    }
}
