/*
 * Stand-in for a UPnP MediaRenderer (a cast receiver) on this machine, for Orbit's ssdpScan.
 * It listens on UDP port 1900 of the address it is given and answers each M-SEARCH for
 * urn:schemas-upnp-org:device:MediaRenderer:1 with an SSDP response carrying ST, USN and a
 * LOCATION built from its own address. It serves no device description and renders nothing.
 *
 *   java stubs/SsdpRenderer.java 127.0.0.1
 *
 * and start the app with -Dorbit.ssdp.group=127.0.0.1 so that the scan is sent here.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SsdpRenderer {
    static final String ST = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public static void main(String[] args) throws Exception {
        InetAddress own = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        String uuid = UUID.randomUUID().toString();
        try (DatagramSocket sock = new DatagramSocket(new InetSocketAddress(own, 1900))) {
            System.out.println("listening on " + own.getHostAddress() + ":1900");
            byte[] buf = new byte[8192];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                sock.receive(in);
                String req = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!req.startsWith("M-SEARCH ") || !searches(req)) continue;
                String resp = "HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "EXT:\r\n"
                    + "LOCATION: http://" + own.getHostAddress() + ":1900/description.xml\r\n"
                    + "SERVER: Linux UPnP/1.0 SsdpRenderer/1.0\r\n"
                    + "ST: " + ST + "\r\n"
                    + "USN: uuid:" + uuid + "::" + ST + "\r\n\r\n";
                byte[] out = resp.getBytes(StandardCharsets.UTF_8);
                sock.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            }
        }
    }

    /** True when the request's ST header asks for a MediaRenderer. */
    private static boolean searches(String req) {
        for (String line : req.split("\r\n")) {
            int c = line.indexOf(':');
            // Answers only an exact MediaRenderer ST. A real UPnP device also answers ssdp:all and
            // upnp:rootdevice searches, which this code ignores.
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase("ST")) return line.substring(c + 1).trim().equals(ST);
        }
        return false;
    }
}
