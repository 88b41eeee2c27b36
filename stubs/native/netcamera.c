/*
 * Stand-in for the camera SDK's native library libnetcamera (which can't be had here): the
 * natives that www.glinkwin.com.netcamera's CameraMgr, Net and FFmpeg call on the lights
 * screen's path. The camera list is kept in the file CameraInit names. A camera object is
 * simulated here: it reports its link state to Net's UDP port on 127.0.0.1 (connecting, then
 * online with video), sends frames of a test scene once video is started (command 1), and moves
 * its view on CObjAdjView. Frames go through libffmpeg's decoder into the decoder's Bitmap.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

int ff_frame_size(const unsigned char *pkt);
int ff_decode(const unsigned char *pkt, int *argb);

#define MAX 64
#define MAXOBJ 16
#define FW 640 /* the camera's frame size */
#define FH 480
#define LK_LINKING 1 /* Net.LKSTS_LINKING */
#define LK_IDFOK 6   /* Net.LKSTS_P2P_IDFOK */
#define DEV_VIDEO (0x200 | 0x400 | 0x1000) /* card in, time synced, file system ok */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct { char name[64], cid[32], pwd[32]; int vset[6]; } cams[MAX];
static int ncam;
static char listfile[512];
static struct obj { char cid[32]; int fps, link, dev, video, vx, vy; unsigned seq; unsigned char pkt[4 + FW * FH * 2]; } objs[MAXOBJ];
static int nobj;
static struct { int obj, w, h; unsigned seq; } decs[MAX];
static int ndec;
static int lanport, sock = -1;

#define JNI(cls, name) JNIEXPORT jint JNICALL Java_www_glinkwin_com_netcamera_##cls##_##name

static void jstr(JNIEnv *e, jstring s, char *out, int max)
{
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	snprintf(out, max, "%s", c);
	(*e)->ReleaseStringUTFChars(e, s, c);
}

static void addcam(const char *name, const char *cid, const char *pwd)
{
	snprintf(cams[ncam].name, 64, "%s", name);
	snprintf(cams[ncam].cid, 32, "%s", cid);
	snprintf(cams[ncam].pwd, 32, "%s", pwd);
	int vset[6] = {0, 12, 0, 0, 0, 0}; /* quality, fps, video mode, rotate, mt, mtcnt */
	memcpy(cams[ncam].vset, vset, sizeof vset);
	ncam++;
}

/* ---- CameraMgr: the camera list, one "cid pwd name" line per camera ---- */

JNI(CameraMgr, CameraInit)(JNIEnv *e, jclass c, jstring flist)
{
	char line[256], cid[32], pwd[32], name[64];
	pthread_mutex_lock(&mu);
	jstr(e, flist, listfile, sizeof listfile);
	ncam = 0;
	FILE *f = fopen(listfile, "r");
	while (f && ncam < MAX && fgets(line, sizeof line, f))
		if (sscanf(line, "%31s %31s %63[^\n]", cid, pwd, name) == 3)
			addcam(name, cid, pwd);
	if (f)
		fclose(f);
	pthread_mutex_unlock(&mu);
	return ncam;
}

JNI(CameraMgr, CameraNumber)(JNIEnv *e, jobject t)
{
	return ncam;
}

JNIEXPORT jstring JNICALL Java_www_glinkwin_com_netcamera_CameraMgr_CameraCid(JNIEnv *e, jobject t, jint i)
{
	return i >= 0 && i < ncam ? (*e)->NewStringUTF(e, cams[i].cid) : NULL;
}

/* Returns the camera's index; a camera id already in the list is not added again. */
JNI(CameraMgr, CameraAdd)(JNIEnv *e, jobject t, jstring name, jstring cid, jstring pwd)
{
	char n[64], c[32], p[32];
	jstr(e, name, n, sizeof n);
	jstr(e, cid, c, sizeof c);
	jstr(e, pwd, p, sizeof p);
	pthread_mutex_lock(&mu);
	int i = 0;
	while (i < ncam && strcmp(cams[i].cid, c))
		i++;
	if (i == ncam && ncam < MAX) {
		addcam(n, c, p);
		FILE *f = fopen(listfile, "a");
		if (f) {
			fprintf(f, "%s %s %s\n", c, p, n);
			fclose(f);
		}
	}
	pthread_mutex_unlock(&mu);
	return i < ncam ? i : -1;
}

JNI(CameraMgr, CameraGetVideoSet)(JNIEnv *e, jobject t, jint i, jintArray vset)
{
	if (i < 0 || i >= ncam)
		return -1;
	(*e)->SetIntArrayRegion(e, vset, 0, 6, cams[i].vset);
	return 1;
}

JNI(CameraMgr, CameraAlarmEn)(JNIEnv *e, jobject t, jint i)
{
	return 0; /* alarms are never switched on for a camera here */
}

/* A handle of camera i for Net.CObjNew: its index + 1, 0 if there is none. */
JNI(CameraMgr, CObjGet)(JNIEnv *e, jobject t, jint i)
{
	return i >= 0 && i < ncam ? i + 1 : 0;
}

/* ---- Net: camera objects ---- */

static struct obj *obj(int id)
{
	return id > 0 && id <= nobj ? &objs[id - 1] : NULL;
}

static void putint(unsigned char *b, int v)
{
	for (int i = 0; i < 4; i++)
		b[i] = (unsigned char) (v >> (8 * i));
}

/* The status packet Net.run forwards: 0 type (0), 4 object, 8 link state, 12 device state, 16 login time. */
static void report(int id)
{
	struct obj *o = obj(id);
	unsigned char b[20] = {0};
	putint(b + 4, id);
	putint(b + 8, o->link);
	putint(b + 12, o->dev);
	struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(lanport), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
	sendto(sock, b, sizeof b, 0, (struct sockaddr *) &to, sizeof to);
}

JNI(Net, GCObjInit)(JNIEnv *e, jobject t, jint port, jint localIp, jint gateway)
{
	if (sock < 0)
		sock = socket(AF_INET, SOCK_DGRAM, 0);
	lanport = port;
	return sock >= 0;
}

JNI(Net, CObjNew)(JNIEnv *e, jobject t, jint cam)
{
	pthread_mutex_lock(&mu);
	int id = 0;
	if (cam > 0 && cam <= ncam && nobj < MAXOBJ) {
		struct obj *o = &objs[nobj];
		memset(o, 0, sizeof *o);
		strcpy(o->cid, cams[cam - 1].cid);
		o->fps = cams[cam - 1].vset[1] > 0 ? cams[cam - 1].vset[1] : 12;
		id = ++nobj;
	}
	pthread_mutex_unlock(&mu);
	return id;
}

JNI(Net, CObjGet)(JNIEnv *e, jobject t, jstring cid)
{
	char c[32];
	jstr(e, cid, c, sizeof c);
	for (int i = 0; i < nobj; i++)
		if (!strcmp(objs[i].cid, c))
			return i + 1;
	return 0;
}

/* Paints the scene seen through the view: 40-pixel squares in eight colours, repeating every 320. */
static void frame(struct obj *o)
{
	static const unsigned short pal[8] = {0x0000, 0xf800, 0x07e0, 0x001f, 0xffe0, 0x07ff, 0xf81f, 0xffff};
	unsigned char *p = o->pkt;
	p[0] = FW & 0xff, p[1] = FW >> 8, p[2] = FH & 0xff, p[3] = FH >> 8;
	p += 4;
	for (int y = 0; y < FH; y++)
		for (int x = 0; x < FW; x++, p += 2) {
			int sx = ((x + o->vx) % 320 + 320) % 320 / 40, sy = ((y + o->vy) % 320 + 320) % 320 / 40;
			unsigned short v = pal[(sx + 3 * sy) & 7];
			p[0] = v & 0xff, p[1] = v >> 8;
		}
	o->seq++;
}

/* The camera's life: connecting, online with video, then a frame per 1/fps second while video is on. */
JNI(Net, CObjRun)(JNIEnv *e, jobject t, jint id)
{
	struct obj *o = obj(id);
	if (!o)
		return -1;
	o->link = LK_LINKING;
	report(id);
	usleep(300000);
	o->dev = DEV_VIDEO;
	o->link = LK_IDFOK;
	report(id);
	for (;;) {
		usleep(1000000 / o->fps);
		pthread_mutex_lock(&mu);
		if (o->video)
			frame(o);
		pthread_mutex_unlock(&mu);
	}
}

JNI(Net, CObjUpdateSts)(JNIEnv *e, jobject t, jint id)
{
	if (!obj(id))
		return -1;
	report(id);
	return 1;
}

/* Command 1 starts video, once the camera is online; 1 means done. */
JNI(Net, CObjCmd)(JNIEnv *e, jobject t, jint id, jint cmd)
{
	struct obj *o = obj(id);
	if (!o || cmd != 1 || o->link < LK_IDFOK)
		return 0;
	o->video = 1;
	return 1;
}

/* Moves the view by dx, dy pixels. */
JNI(Net, CObjAdjView)(JNIEnv *e, jobject t, jint id, jint dx, jint dy)
{
	struct obj *o = obj(id);
	if (!o)
		return 0;
	pthread_mutex_lock(&mu);
	o->vx += dx;
	o->vy += dy;
	pthread_mutex_unlock(&mu);
	return 1;
}

/* ---- FFmpeg: a decoder per camera object ---- */

JNI(FFmpeg, CObjNew)(JNIEnv *e, jobject t, jint id)
{
	pthread_mutex_lock(&mu);
	int d = 0;
	if (obj(id) && ndec < MAX) {
		decs[ndec].obj = id;
		d = ++ndec;
	}
	pthread_mutex_unlock(&mu);
	return d;
}

/* 320x240 until the stream gives its frame size. */
JNI(FFmpeg, DecoderWidth)(JNIEnv *e, jobject t, jint d)
{
	return d > 0 && d <= ndec && decs[d - 1].w ? decs[d - 1].w : 320;
}

JNI(FFmpeg, DecoderHeight)(JNIEnv *e, jobject t, jint d)
{
	return d > 0 && d <= ndec && decs[d - 1].h ? decs[d - 1].h : 240;
}

JNI(FFmpeg, DecoderInit)(JNIEnv *e, jobject t, jint d)
{
	if (d <= 0 || d > ndec)
		return 0;
	decs[d - 1].seq = 0;
	return 1;
}

/*
 * 0: no new frame. A new frame size first: (width << 16) | height, so the caller makes a Bitmap
 * of it. Then 1: the frame is painted into bitmap with its setPixels.
 */
JNI(FFmpeg, DecoderFrame)(JNIEnv *e, jobject t, jint d, jbyteArray data, jobject bitmap)
{
	if (d <= 0 || d > ndec)
		return 0;
	pthread_mutex_lock(&mu);
	struct obj *o = obj(decs[d - 1].obj);
	if (o->seq == decs[d - 1].seq) {
		pthread_mutex_unlock(&mu);
		return 0;
	}
	int size = ff_frame_size(o->pkt), w = size >> 16, h = size & 0xffff;
	if (w != decs[d - 1].w || h != decs[d - 1].h) {
		decs[d - 1].w = w;
		decs[d - 1].h = h;
		pthread_mutex_unlock(&mu);
		return size;
	}
	jintArray px = (*e)->NewIntArray(e, w * h);
	jint *p = (*e)->GetIntArrayElements(e, px, NULL);
	ff_decode(o->pkt, p);
	decs[d - 1].seq = o->seq;
	pthread_mutex_unlock(&mu);
	(*e)->ReleaseIntArrayElements(e, px, p, 0);
	jmethodID set = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, bitmap), "setPixels", "([IIIIIII)V");
	(*e)->CallVoidMethod(e, bitmap, set, px, 0, w, 0, 0, w, h);
	(*e)->DeleteLocalRef(e, px);
	return 1;
}
