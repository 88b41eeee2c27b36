// Stand-in for the modules' LAN side (which can't be had here): answers the app's find and Wi-Fi
// setup over UDP, on loopback only.
package cloud;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Modules with the given MACs: a find ("smartlink:find") is answered with one "smartlink:here:MAC"
 * per module to the sender; a setup ("smartlink:setup\nSSID\nPWD") is kept in setups() and answered
 * with "smartlink:done:MAC" per module to the sender's address at the app's reply port. Ports are
 * the app's settings (smartlink.find.port, smartlink.setup.port, smartlink.reply.port).
 */
public class LanModules {
    private final String[] macs;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<String> setups = Collections.synchronizedList(new ArrayList<>());

    public LanModules(String... macs) {
        this.macs = macs;
    }

    public synchronized void start() throws IOException {
        listen(Integer.getInteger("smartlink.find.port", 50000), false);
        listen(Integer.getInteger("smartlink.setup.port", 50001), true);
    }

    public synchronized void stop() {
        for (DatagramSocket s : sockets)
            s.close();
        sockets.clear();
    }

    /** The setups received so far, as "SSID\nPWD". */
    public List<String> setups() {
        return setups;
    }

    private void listen(int port, boolean setup) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(s);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    if (!setup && msg.equals("smartlink:find"))
                        answer(s, "smartlink:here:", p.getAddress(), p.getPort());
                    else if (setup && msg.startsWith("smartlink:setup\n")) {
                        setups.add(msg.substring("smartlink:setup\n".length()));
                        answer(s, "smartlink:done:", p.getAddress(), Integer.getInteger("smartlink.reply.port", 50002));
                    }
                }
            } catch (IOException closed) {
            }
        }, "LanModules-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void answer(DatagramSocket s, String head, InetAddress to, int port) throws IOException {
        if (!to.isLoopbackAddress())
            return;
        for (String mac : macs) {
            byte[] b = (head + mac).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, to, port));
        }
    }
}
