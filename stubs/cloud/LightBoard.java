// Stand-in for the light board (a device that can't be had here): a simulated module of the cloud server.
package cloud;

/**
 * Three lamps. A frame is 20 bytes: aa 01, five groups of (lamp, op, state), 64, check, bb. Op 01
 * sets the lamp (state 00 on, 01 off), op 02 asks for its state. A frame setting one lamp is
 * answered with that lamp's group first (cc 01 [lamp 01 state] ff0100 ff0100 ffffff ffffff 64 00 dd);
 * any other with the three lamps' groups (cc 01 [00 01 s0] [01 01 s1] [02 01 s2] ffffff ffffff 64 00 dd).
 */
public class LightBoard implements Module {
    private final boolean[] on = new boolean[3];

    @Override
    public byte[] answer(byte[] d) {
        if (d.length != 20 || (d[0] & 0xff) != 0xaa || d[1] != 1 || (d[19] & 0xff) != 0xbb) {
            return null;
        }
        int sets = 0, lamp = 0;
        for (int g = 2; g < 17; g += 3) {
            if ((d[g] & 0xff) < 3 && d[g + 1] == 1) {
                lamp = d[g];
                on[lamp] = d[g + 2] == 0;
                sets++;
            }
        }
        byte[] r = {(byte) 0xcc, 1, 0, 1, 0, -1, 1, 0, -1, 1, 0, -1, -1, -1, -1, -1, -1, 0x64, 0, (byte) 0xdd};
        for (int i = 0; i < 3; i++) {
            if (sets != 1 || i == 0) {
                int l = sets == 1 ? lamp : i;
                r[2 + 3 * i] = (byte) l;
                r[4 + 3 * i] = (byte) (on[l] ? 0 : 1);
            }
        }
        return r;
    }
}
