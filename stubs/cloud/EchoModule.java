// Stand-in for the cloud server and its devices (which can't be had here): a module that echoes.
package cloud;

/** A simulated device that answers with the same bytes it got. */
public class EchoModule implements Module {
    @Override
    public byte[] answer(byte[] data) {
        return data.clone();
    }
}
