package cloud;

/**
 * Stand-in for the study board (the demo board) behind a module, for the stand-in server. It takes
 * the screen's 12-byte commands aa TT .. bb, keeps its state (power box, colour light, curtain
 * motor, readings) and answers with a 12-byte frame cc TT .. dd of that state:
 * 00 box (00 on, 01 off); 01 curtain (direction 00 forward / 01 reverse / 02 stop, speed);
 * 02 humidity and temperature (whole, tenth each); 03 infrared (02 alarm, 01 clear);
 * 04 code text (up to 5 characters in bytes 3-7); 05 colour light (red, green, blue, brightness);
 * 06 light level. Byte 10 is the sum of bytes 1-9.
 */
public class DemoBoard implements Module {
	public boolean boxOn;
	public int curtainDir = 2, speed;
	public int red = 110, green = 0, blue = 255, brightness;
	public int temperature = 256, humidity = 602; // in tenths
	public int light = 120;
	public boolean infrared;
	public String code = "";

	@Override
	public synchronized byte[] answer(byte[] d) {
		if (d.length != 12 || (d[0] & 0xff) != 0xaa || (d[11] & 0xff) != 0xbb) {
			return null;
		}
		if (d[1] == 0) {
			boxOn = d[2] == 0;
		} else if (d[1] == 1) {
			curtainDir = d[2];
			speed = d[3] & 0xff;
		} else if (d[1] == 5) {
			red = d[2] & 0xff;
			green = d[3] & 0xff;
			blue = d[4] & 0xff;
			brightness = d[5] & 0xff;
		}
		return frame(d[1]);
	}

	/** The frame of type t from the current state, or null for an unknown type. */
	public synchronized byte[] frame(int t) {
		int[] f = new int[12];
		f[0] = 0xcc;
		f[1] = t;
		f[11] = 0xdd;
		switch (t) {
			case 0: f[2] = boxOn ? 0 : 1; break;
			case 1: f[2] = curtainDir; f[3] = speed; break;
			case 2: f[2] = humidity / 10; f[3] = humidity % 10; f[4] = temperature / 10; f[5] = temperature % 10; break;
			case 3: f[2] = infrared ? 2 : 1; break;
			case 4:
				for (int i = 0; i < 5 && i < code.length(); i++) {
					f[3 + i] = code.charAt(i) & 0xff;
				}
				break;
			case 5: f[2] = red; f[3] = green; f[4] = blue; f[5] = brightness; break;
			case 6: f[2] = light; break;
			default: return null;
		}
		byte[] out = new byte[12];
		for (int i = 0; i < 12; i++) {
			if (i >= 1 && i <= 9) {
				f[10] += f[i];
			}
			out[i] = (byte) f[i];
		}
		return out;
	}
}
