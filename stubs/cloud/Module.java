// Stand-in for the cloud server and its devices (which can't be had here): a simulated device module.
package cloud;

/** A simulated device: gets the data the app sends it and gives back what the device would send. */
public interface Module {
    /** Returns the bytes the device sends back, or null for none. */
    byte[] answer(byte[] data);
}
