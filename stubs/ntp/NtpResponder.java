/*
 * A small NTP server for runs and tests (SNTP, RFC 4330): it answers each request on 127.0.0.1 with this
 * machine's clock. TrueTime's stand-in is pointed at it by the setting truetime.ntpHost=127.0.0.1:<port>.
 */
package ntp;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpResponder {
    private final DatagramSocket socket;

    private NtpResponder(DatagramSocket socket) {
        this.socket = socket;
    }

    /** Starts answering on the given port of 127.0.0.1 (0: a free one). */
    public static NtpResponder start(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        NtpResponder responder = new NtpResponder(socket);
        Thread thread = new Thread(responder::serve, "ntp-responder");
        thread.setDaemon(true);
        thread.start();
        return responder;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** "127.0.0.1:port", the value for the setting truetime.ntpHost. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48]; // an NTP packet without extensions
        while (!socket.isClosed()) {
            try {
                DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                socket.receive(received);
                long receivedAt = System.currentTimeMillis();
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(received);

                NtpV3Impl answer = new NtpV3Impl();
                answer.setMode(NtpV3Packet.MODE_SERVER);
                answer.setVersion(request.getVersion());
                answer.setStratum(1);
                answer.setReferenceId(0x4c4f434c); // "LOCL": this machine's own clock
                answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
                answer.setReferenceTime(TimeStamp.getNtpTime(receivedAt));
                answer.setReceiveTimeStamp(TimeStamp.getNtpTime(receivedAt));
                answer.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis()));
                DatagramPacket reply = answer.getDatagramPacket();
                reply.setSocketAddress(received.getSocketAddress());
                socket.send(reply);
            } catch (IOException e) {
                // closed by stop(), or a broken request: go on while open
            }
        }
    }
}
