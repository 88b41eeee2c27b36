/*
 * Stand-in for the camera SDK's native library libffmpeg (which can't be had here): the frame
 * decoder behind libnetcamera. A frame from the stand-in camera is width and height (16-bit,
 * little-endian) followed by RGB565 pixels, two bytes each, little-endian; it is decoded to ARGB.
 */

/* Width in the high 16 bits, height in the low 16 bits. */
int ff_frame_size(const unsigned char *pkt)
{
	return (pkt[0] | pkt[1] << 8) << 16 | (pkt[2] | pkt[3] << 8);
}

/* Decodes the frame into argb (width * height entries); returns the pixel count. */
int ff_decode(const unsigned char *pkt, int *argb)
{
	int size = ff_frame_size(pkt), n = (size >> 16) * (size & 0xffff);
	const unsigned char *p = pkt + 4;
	for (int i = 0; i < n; i++, p += 2) {
		unsigned v = p[0] | p[1] << 8, r = v >> 11, g = (v >> 5) & 63, b = v & 31;
		argb[i] = (int) (0xff000000u | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2));
	}
	return n;
}
