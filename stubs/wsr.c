/*
 * Stand-in for the reader maker's native library wsr and for the reader itself: neither can be had
 * here. It implements the natives of cn.lorbetec.WSR that CWMR calls, plus initHID, and simulates
 * in memory, once per process, the readers on ports 0 (USB HID) and 1-15 (serial) and the cards in
 * their field: a Mifare S70, a type B card and two ISO15693 tags. Results go into WSR's ret_* fields;
 * every call returns >= 0 on success and < 0 on failure.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_USB 20
#define MODEL "WSR-SIM"
#define NATIVE(name, ...) JNIEXPORT jint JNICALL Java_cn_lorbetec_WSR_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define READER(port) Reader *r = reader(port); if (!r) return -1
#define TAG(port) Tag *t = addressed(port); if (!t) return -1

typedef struct {
	int fd, open, baud, number, devmode, defmode, idmode;
	char line[2][16];                 /* the display: 2 lines of 16 characters */
	unsigned char key[6];             /* the key loadKey keeps for the one-command calls */
	int keytype, sector;              /* sector: the authenticated one, -1 for none */
	int flag[3], tag;                 /* ISO15693 flags; tag: the addressed one, -1 for the first that answers */
} Reader;

typedef struct {
	unsigned char uid[8], id[2], data[28][4], lock[28];   /* id: DSFID and AFI */
	int id_lock[2], quiet;
} Tag;

enum { DSFID, AFI };

static Reader readers[16 + MAX_USB];  /* 1-15: serial ports; 16 + i: USB reader i */
static int usbcount, usbindex, settings[8];
static unsigned char mf[256][16];     /* the Mifare S70 */
static const unsigned char typeb[4] = {0x5D, 0x9A, 0x02, 0xE7};
static Tag tags[2];

static void fresh(Reader *r) {
	memset(r, 0, sizeof *r);
	memset(r->line, ' ', sizeof r->line);
	r->baud = 9600;
	r->number = 1;
	r->sector = r->tag = -1;
}

static Reader *reader(int port) {
	if (port == 0) return usbcount ? &readers[16 + usbindex] : NULL;
	return port > 0 && port < 16 && readers[port].open ? &readers[port] : NULL;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static void seti(JNIEnv *env, jobject o, const char *name, int v) {
	(*env)->SetIntField(env, o, field(env, o, name, "I"), v);
}

static void setd(JNIEnv *env, jobject o, const char *name, double v) {
	(*env)->SetDoubleField(env, o, field(env, o, name, "D"), v);
}

/* Writes n bytes into the byte array field name, zeroing the rest of it. */
static void setb(JNIEnv *env, jobject o, const char *name, const void *src, int n) {
	jbyteArray a = (*env)->GetObjectField(env, o, field(env, o, name, "[B"));
	int len = (*env)->GetArrayLength(env, a);
	jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
	memset(p, 0, len);
	memcpy(p, src, n < len ? n : len);
	(*env)->ReleaseByteArrayElements(env, a, p, 0);
}

static void sett(JNIEnv *env, jobject o, const char *name, const char *text) {
	setb(env, o, name, text, strlen(text) + 1);
}

/* The first n bytes of a into dst; -1 when a is missing or shorter. */
static int getb(JNIEnv *env, jbyteArray a, void *dst, int n) {
	if (!a || n < 0 || (*env)->GetArrayLength(env, a) < n) return -1;
	(*env)->GetByteArrayRegion(env, a, 0, n, dst);
	return 0;
}

/* ---- Mifare S70: sectors 0-31 of 4 blocks, 32-39 of 16 ---- */

static int block_of(int sector, int n) {
	int size = sector < 32 ? 4 : 16;
	if (sector < 0 || sector > 39 || n < 0 || n >= size) return -1;
	return (sector < 32 ? sector * 4 : 128 + (sector - 32) * 16) + n;
}

static int trailer(int sector) {
	return block_of(sector, sector < 32 ? 3 : 15);
}

static int sector_of(int block) {
	return block < 128 ? block / 4 : 32 + (block - 128) / 16;
}

static int auth(Reader *r, int sector, const unsigned char *key, int type) {
	r->sector = -1;
	if (sector < 0 || sector > 39 || type < 0 || type > 1 || memcmp(key, mf[trailer(sector)] + 10 * type, 6)) return -1;
	r->sector = sector;
	return 0;
}

static int authed(Reader *r, int sector) {
	return sector >= 0 && sector == r->sector;
}

static int readable(Reader *r, int block) {
	return block >= 0 && block < 256 && sector_of(block) == r->sector;
}

static int writable(Reader *r, int block) {
	return block != 0 && readable(r, block);
}

/* The bytes in a sector's data blocks, its trailer left out. */
static int sector_bytes(int sector) {
	return (trailer(sector) - block_of(sector, 0)) * 16;
}

/* Whether len bytes from block fit in the data blocks of its (authenticated) sector. */
static int fits(Reader *r, int block, int len) {
	return readable(r, block) && len >= 0 && len <= (trailer(r->sector) - block) * 16;
}

static unsigned int dword(void) {
	return (unsigned int) mf[0][0] << 24 | mf[0][1] << 16 | mf[0][2] << 8 | mf[0][3];
}

/* The value-block layout: value, its inverse, value (4 bytes little-endian each), then block, ~block, block, ~block. */
static void layout(unsigned char *d, int block, int v) {
	unsigned int inverse = ~(unsigned int) v;
	memcpy(d, &v, 4);
	memcpy(d + 4, &inverse, 4);
	memcpy(d + 8, &v, 4);
	d[12] = d[14] = block;
	d[13] = d[15] = ~block;
}

static int value_of(int block, int *v) {
	unsigned char expect[16];
	memcpy(v, mf[block], 4);
	layout(expect, block, *v);
	return memcmp(mf[block], expect, 16) ? -1 : 0;
}

/* The one-command calls: each block's sector authenticated with the loaded key, read or (data) written. */
static int one_command(JNIEnv *env, jobject self, Reader *r, const int *blocks, int count, jbyteArray cardno, jbyteArray data) {
	unsigned char buf[2048];
	if (count < 1 || count > 128 || (data && getb(env, data, buf, count * 16)) || !cardno || (*env)->GetArrayLength(env, cardno) < 4) return -1;
	for (int i = 0; i < count; i++) {
		int b = blocks[i];
		if (b < 0 || b > 255 || auth(r, sector_of(b), r->key, r->keytype) || (data && b == 0)) return -1;
		if (data) memcpy(mf[b], buf + i * 16, 16);
		else memcpy(buf + i * 16, mf[b], 16);
	}
	if (!data) setb(env, self, "ret_data", buf, count * 16);
	(*env)->SetByteArrayRegion(env, cardno, 0, 4, (jbyte *) mf[0]);
	return 0;
}

/* ---- ISO15693 ---- */

static Tag *addressed(int port) {
	Reader *r = reader(port);
	if (!r) return NULL;
	if (r->tag >= 0) return &tags[r->tag];
	for (int i = 0; i < 2; i++)
		if (!tags[i].quiet) return &tags[i];
	return NULL;
}

static int inventory(JNIEnv *env, jobject self, int port, int all, int with_dsfid) {
	unsigned char uids[16], dsfids[2];
	int n = 0;
	if (!reader(port)) return -1;
	for (int i = 0; i < 2 && (all || !n); i++)
		if (!tags[i].quiet) {
			memcpy(uids + 8 * n, tags[i].uid, 8);
			dsfids[n++] = tags[i].id[DSFID];
		}
	if (!all && !n) return -1;
	setb(env, self, all ? "ret_iso15693_uids" : "ret_iso15693_uid", uids, 8 * n);
	if (with_dsfid) setb(env, self, all ? "ret_iso15693_dsfids" : "ret_iso15693_dsfid", dsfids, n);
	return all ? n : 0;
}

static int address(JNIEnv *env, int port, jbyteArray uid) {
	unsigned char u[8];
	Reader *r = reader(port);
	if (!r || getb(env, uid, u, 8)) return -1;
	for (int i = 0; i < 2; i++)
		if (!memcmp(tags[i].uid, u, 8)) return r->tag = i;
	return -1;
}

static int tag_info(JNIEnv *env, jobject self, int port, jbyteArray info, int ext) {
	TAG(port);
	if (!info || (*env)->GetArrayLength(env, info) < 8) return -1;
	(*env)->SetByteArrayRegion(env, info, 0, 8, (jbyte *) t->uid);
	seti(env, self, "ret_iso15693_flag_memory", 1);
	seti(env, self, "ret_iso15693_block_count", 28);
	seti(env, self, "ret_iso15693_block_size", 4);
	if (ext) {
		seti(env, self, "ret_iso15693_flag_dsfid", 1);
		seti(env, self, "ret_iso15693_flag_afi", 1);
		seti(env, self, "ret_iso15693_flag_producer", 1);
		seti(env, self, "ret_iso15693_dsfid1", t->id[DSFID]);
		seti(env, self, "ret_iso15693_afi1", t->id[AFI]);
	}
	return 0;
}

/* mode 0: data; 1: data, and each block's lock in ret_iso15693_status; 2: each block's lock byte before its data */
static int read_tag(JNIEnv *env, jobject self, int port, int block, int count, int mode) {
	unsigned char data[28 * 5], status[28];
	int n = 0;
	TAG(port);
	if (block < 0 || count < 1 || block + count > 28) return -1;
	for (int b = block; b < block + count; b++) {
		if (mode == 2) data[n++] = t->lock[b];
		memcpy(data + n, t->data[b], 4);
		n += 4;
		status[b - block] = t->lock[b];
	}
	setb(env, self, "ret_iso15693_data", data, n);
	if (mode == 1) setb(env, self, "ret_iso15693_status", status, count);
	return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	for (int i = 0; i < 16 + MAX_USB; i++) fresh(&readers[i]);
	for (int s = 0; s < 40; s++) {
		memset(mf[trailer(s)], 0xFF, 16);
		memcpy(mf[trailer(s)] + 6, "\xFF\x07\x80\x69", 4);
	}
	memcpy(mf[0], "\x3A\xC5\x17\x6E", 4);
	mf[0][4] = mf[0][0] ^ mf[0][1] ^ mf[0][2] ^ mf[0][3];
	memcpy(mf[0] + 5, "\x18\x02\x00\x46\x53\x49\x4D\x01\x02\x03\x04", 11);
	for (int i = 0; i < 2; i++) {
		memcpy(tags[i].uid, "\xE0\x04\x01\x50\x2A\x6C\x33", 7);
		tags[i].uid[7] = i + 1;
		tags[i].id[DSFID] = i + 1;
	}
	return JNI_VERSION_1_6;
}

/* ---- ports and the device ---- */

NATIVE(initHID) {
	usbcount = usbindex = 0;
	return 0;
}

NATIVE(openPort, jint port) {
	if (port < 1 || port > 15) return -1;
	readers[port].open = 1;
	return 0;
}

NATIVE(openPortE, jint port, jstring name) {
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int fd = port ? open(s, O_RDWR | O_NOCTTY | O_NONBLOCK) : atoi(s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	if (port == 0) {
		if (usbcount == MAX_USB) return -1;
		fresh(&readers[16 + usbcount]);
		readers[16 + usbcount++].fd = fd;
		return 0;
	}
	if (port < 0 || port > 15 || fd < 0) {
		if (fd >= 0) close(fd);
		return -1;
	}
	if (readers[port].fd > 0) close(readers[port].fd);
	readers[port].fd = fd;
	readers[port].open = 1;
	return 0;
}

NATIVE(closePort, jint port) {
	READER(port);
	if (port == 0) {
		usbcount = usbindex = 0;
		return 0;
	}
	if (r->fd > 0) close(r->fd);
	r->fd = r->open = 0;
	return 0;
}

NATIVE(setBaud, jint port, jint baud) {
	READER(port);
	if (baud != 9600 && baud != 19200 && baud != 38400 && baud != 57600 && baud != 115200) return -1;
	r->baud = baud;
	return 0;
}

NATIVE(getBaud, jint port) {
	READER(port);
	seti(env, self, "ret_baud", r->baud);
	return 0;
}

NATIVE(getDevUsbCount) {
	seti(env, self, "ret_dev_usbcount", usbcount);
	return usbcount;
}

NATIVE(setDevUsbIndex, jint index) {
	if (index < 0 || index >= usbcount) return -1;
	return usbindex = index;
}

NATIVE(getDevUsbIndex) {
	return usbindex;
}

NATIVE(callDevice, jint port) {
	READER(port);
	return r->number;
}

NATIVE(callDeviceE, jint port) {
	READER(port);
	sett(env, self, "ret_dev_model", MODEL);
	seti(env, self, "ret_dev_cputype", 32);
	setd(env, self, "ret_dev_version", 2.1);
	return 0;
}

NATIVE(setNumber, jint port, jint number) {
	READER(port);
	r->number = number;
	return 0;
}

NATIVE(getDevID, jint port) {
	char id[16];
	READER(port);
	snprintf(id, sizeof id, "%08X", 0x51310000 + (int) (r - readers));
	sett(env, self, "ret_dev_id", id);
	return 0;
}

NATIVE(getDevInfo, jint port) {
	char info[100];
	READER(port);
	snprintf(info, sizeof info, "model %s number %d baud %d mode %d", MODEL, r->number, r->baud, r->devmode);
	sett(env, self, "ret_dev_info", info);
	return 0;
}

NATIVE(beep, jint port) {
	READER(port);
	printf("reader on port %d: beep\n", port);
	fflush(stdout);
	return 0;
}

NATIVE(beepex, jint port, jint ms) {
	READER(port);
	printf("reader on port %d: beep %d ms\n", port, ms);
	fflush(stdout);
	return 0;
}

NATIVE(reset, jint port) {
	READER(port);
	r->devmode = r->defmode;
	memset(r->line, ' ', sizeof r->line);
	return 0;
}

NATIVE(setDeviceMode, jint port, jint mode) {
	READER(port);
	r->devmode = mode;
	return 0;
}

NATIVE(getDeviceMode, jint port) {
	READER(port);
	seti(env, self, "ret_mode", r->devmode);
	return 0;
}

NATIVE(setDeviceDefaultMode, jint port, jint mode) {
	READER(port);
	r->defmode = mode;
	return 0;
}

NATIVE(getDeviceDefaultMode, jint port) {
	READER(port);
	seti(env, self, "ret_mode", r->defmode);
	return 0;
}

NATIVE(displayText, jint port, jint line, jint length, jbyteArray text) {
	char buf[16];
	READER(port);
	if (line < 0 || line > 1 || length > 16 || getb(env, text, buf, length)) return -1;
	memset(r->line[line], ' ', 16);
	memcpy(r->line[line], buf, length);
	printf("reader on port %d shows:\n|%.16s|\n|%.16s|\n", port, r->line[0], r->line[1]);
	fflush(stdout);
	return 0;
}

NATIVE(clearText, jint port) {
	READER(port);
	memset(r->line, ' ', sizeof r->line);
	return 0;
}

/* ---- settings ---- */

NATIVE(setMode, jint mark, jint value) {
	if (mark < 0 || mark > 7) return -1;
	settings[mark] = value;
	return 0;
}

NATIVE(getMode, jint mark) {
	if (mark < 0 || mark > 7) return -1;
	seti(env, self, "ret_mode", settings[mark]);
	return 0;
}

NATIVE(setIdMode, jint port, jint mode) {
	READER(port);
	r->idmode = mode;
	return 0;
}

NATIVE(getIdMode, jint port) {
	READER(port);
	seti(env, self, "ret_mode", r->idmode);
	return 0;
}

/* ---- card number, from the UID in block 0 ---- */

NATIVE(getCardNoDWORD, jint port) {
	READER(port);
	(*env)->SetLongField(env, self, field(env, self, "ret_cardno_dword", "J"), dword());
	return 0;
}

NATIVE(getCardNoDouble, jint port) {
	READER(port);
	setd(env, self, "ret_cardno_double", dword());
	return 0;
}

NATIVE(getCardNoString, jint port) {
	char s[16];
	READER(port);
	snprintf(s, sizeof s, "%u", dword());
	sett(env, self, "ret_cardno_string", s);
	return 0;
}

NATIVE(getCardNoHex, jint port) {
	char s[16];
	READER(port);
	snprintf(s, sizeof s, "%08X", dword());
	sett(env, self, "ret_cardno_hex", s);
	return 0;
}

NATIVE(getCardNoChar, jint port) {
	READER(port);
	setb(env, self, "ret_cardno_char", mf[0], 4);
	return 0;
}

NATIVE(getCardNoEx, jint port) {
	READER(port);
	seti(env, self, "ret_cardno_type", mf[0][5]);   /* the card's SAK, 0x18 for an S70 */
	seti(env, self, "ret_cardno_bytes", 4);
	setb(env, self, "ret_cardno_char", mf[0], 4);
	return 0;
}

NATIVE(getKeyBlock, jint sector) {
	return trailer(sector);
}

NATIVE(getBlock, jint sector, jint n) {
	return block_of(sector, n);
}

/* ---- Mifare keys and data ---- */

static int load_key(JNIEnv *env, int port, jbyteArray key, int type) {
	READER(port);
	if (type < 0 || type > 1 || getb(env, key, r->key, 6)) return -1;
	r->keytype = type;
	return 0;
}

static int verify_key(JNIEnv *env, int port, jbyteArray key, int type, int sector) {
	unsigned char k[6];
	READER(port);
	r->sector = -1;
	return getb(env, key, k, 6) ? -1 : auth(r, sector, k, type);
}

NATIVE(loadKey, jint port, jbyteArray key, jint type) { return load_key(env, port, key, type); }
NATIVE(loadKeyE, jint port, jbyteArray key, jint type) { return load_key(env, port, key, type); }
NATIVE(verifyKey, jint port, jbyteArray key, jint type, jint sector) { return verify_key(env, port, key, type, sector); }
NATIVE(verifyKeyE, jint port, jbyteArray key, jint type, jint sector) { return verify_key(env, port, key, type, sector); }

NATIVE(changeKey, jint port, jint sector, jbyteArray keyA, jbyteArray access, jbyteArray keyB) {
	unsigned char t[16];
	READER(port);
	if (!authed(r, sector) || getb(env, keyA, t, 6) || getb(env, access, t + 6, 4) || getb(env, keyB, t + 10, 6)) return -1;
	memcpy(mf[trailer(sector)], t, 16);
	return 0;
}

NATIVE(readBlock, jint port, jint block) {
	READER(port);
	if (!readable(r, block)) return -1;
	setb(env, self, "ret_data", mf[block], 16);
	return 0;
}

NATIVE(readData, jint port, jint block, jint len) {
	READER(port);
	if (!fits(r, block, len)) return -1;
	setb(env, self, "ret_data", mf[block], len);
	return 0;
}

NATIVE(readSector, jint port, jint sector) {
	READER(port);
	if (!authed(r, sector)) return -1;
	setb(env, self, "ret_data", mf[block_of(sector, 0)], sector_bytes(sector));
	return 0;
}

NATIVE(writeBlock, jint port, jint block, jbyteArray data) {
	READER(port);
	return writable(r, block) ? getb(env, data, mf[block], 16) : -1;
}

NATIVE(writeData, jint port, jint block, jbyteArray data, jint len) {
	READER(port);
	return writable(r, block) && fits(r, block, len) ? getb(env, data, mf[block], len) : -1;
}

NATIVE(writeSector, jint port, jint sector, jbyteArray data) {
	READER(port);
	if (!authed(r, sector) || sector == 0) return -1;
	return getb(env, data, mf[block_of(sector, 0)], sector_bytes(sector));
}

NATIVE(readBlock3, jint port, jint b1, jint b2, jint b3, jint count, jbyteArray cardno) {
	int blocks[3] = {b1, b2, b3};
	READER(port);
	return count > 3 ? -1 : one_command(env, self, r, blocks, count, cardno, NULL);
}

NATIVE(writeBlock3, jint port, jint b1, jint b2, jint b3, jint count, jbyteArray cardno, jbyteArray data) {
	int blocks[3] = {b1, b2, b3};
	READER(port);
	return count > 3 ? -1 : one_command(env, self, r, blocks, count, cardno, data);
}

NATIVE(readData3, jint port, jint block, jint count, jbyteArray cardno) {
	int blocks[128];
	READER(port);
	for (int i = 0; i < 128; i++) blocks[i] = block + i;
	return one_command(env, self, r, blocks, count, cardno, NULL);
}

NATIVE(writeData3, jint port, jint block, jint count, jbyteArray cardno, jbyteArray data) {
	int blocks[128];
	READER(port);
	for (int i = 0; i < 128; i++) blocks[i] = block + i;
	return one_command(env, self, r, blocks, count, cardno, data);
}

/* ---- value blocks ---- */

NATIVE(initValue, jint port, jint block, jint value) {
	READER(port);
	if (!writable(r, block)) return -1;
	layout(mf[block], block, value);
	return 0;
}

NATIVE(readValue, jint port, jint block) {
	int v;
	READER(port);
	if (!readable(r, block) || value_of(block, &v)) return -1;
	seti(env, self, "ret_value", v);
	return 0;
}

static int add_value(int port, int block, int value) {
	int v;
	READER(port);
	if (!writable(r, block) || value_of(block, &v)) return -1;
	layout(mf[block], block, v + value);
	return 0;
}

NATIVE(incValue, jint port, jint block, jint value) { return add_value(port, block, value); }
NATIVE(decValue, jint port, jint block, jint value) { return add_value(port, block, -value); }

/* ---- ISO14443 type B ---- */

static int typeb_uid(JNIEnv *env, jobject self, int port) {
	READER(port);
	seti(env, self, "ret_cardno_bytes", 4);
	setb(env, self, "ret_cardno_char", typeb, 4);
	return 0;
}

NATIVE(iso14443bGetUID, jint port) { return typeb_uid(env, self, port); }
NATIVE(iso14443bGetUID2, jint port) { return typeb_uid(env, self, port); }

/* ---- ISO15693 ---- */

NATIVE(iso15693setFlag, jint port, jint select, jint address, jint type) {
	READER(port);
	r->flag[0] = select;
	r->flag[1] = address;
	r->flag[2] = type;
	return 0;
}

NATIVE(iso15693getFlag, jint port) {
	READER(port);
	seti(env, self, "ret_iso15693_flag_select", r->flag[0]);
	seti(env, self, "ret_iso15693_flag_address", r->flag[1]);
	seti(env, self, "ret_iso15693_flag_tagType", r->flag[2]);
	return 0;
}

NATIVE(iso15693getTag, jint port) { return inventory(env, self, port, 0, 0); }
NATIVE(iso15693getTagE, jint port) { return inventory(env, self, port, 0, 1); }
NATIVE(iso15693getTags, jint port) { return inventory(env, self, port, 1, 0); }
NATIVE(iso15693getTagsE, jint port) { return inventory(env, self, port, 1, 1); }
NATIVE(iso15693select, jint port, jbyteArray uid) { return address(env, port, uid); }
NATIVE(iso15693setUID, jint port, jbyteArray uid) { return address(env, port, uid); }

NATIVE(iso15693reset, jint port) {
	READER(port);
	for (int i = 0; i < 2; i++) tags[i].quiet = 0;
	return 0;
}

NATIVE(iso15693quiet, jint port) {
	TAG(port);
	t->quiet = 1;
	return 0;
}

NATIVE(iso15693getTagInfo, jint port, jbyteArray info) { return tag_info(env, self, port, info, 0); }
NATIVE(iso15693getTagInfoE, jint port, jbyteArray info) { return tag_info(env, self, port, info, 1); }
NATIVE(iso15693readBlock, jint port, jint block, jint count) { return read_tag(env, self, port, block, count, 0); }
NATIVE(iso15693readBlockE, jint port, jint block, jint count) { return read_tag(env, self, port, block, count, 1); }
NATIVE(iso15693readBlocksecurity, jint port, jint block, jint count) { return read_tag(env, self, port, block, count, 2); }

NATIVE(iso15693writeBlock, jint port, jint block, jint count, jbyteArray data) {
	unsigned char buf[28 * 4];
	TAG(port);
	if (block < 0 || count < 1 || block + count > 28 || getb(env, data, buf, count * 4)) return -1;
	for (int b = block; b < block + count; b++)
		if (t->lock[b]) return -1;
	memcpy(t->data[block], buf, count * 4);
	return 0;
}

NATIVE(iso15693lockBlock, jint port, jint block) {
	TAG(port);
	if (block < 0 || block >= 28) return -1;
	t->lock[block] = 1;
	return 0;
}

/* DSFID or AFI: written until locked */
static int write_id(int port, int which, int value) {
	TAG(port);
	if (t->id_lock[which]) return -1;
	t->id[which] = value;
	return 0;
}

static int lock_id(int port, int which) {
	TAG(port);
	t->id_lock[which] = 1;
	return 0;
}

NATIVE(iso15693writeDSFID, jint port, jint dsfid) { return write_id(port, DSFID, dsfid); }
NATIVE(iso15693lockDSFID, jint port) { return lock_id(port, DSFID); }
NATIVE(iso15693writeAFI, jint port, jint afi) { return write_id(port, AFI, afi); }
NATIVE(iso15693lockAFI, jint port) { return lock_id(port, AFI); }

/* ---- pure calls ---- */

JNIEXPORT void JNICALL Java_cn_lorbetec_WSR_strHexToChar(JNIEnv *env, jobject self, jbyteArray hex, jint len) {
	char h[4096], out[2048];
	if (len > 4096 || getb(env, hex, h, len)) return;
	for (int i = 0; i < len / 2; i++) out[i] = (char) strtol((char[]) {h[2 * i], h[2 * i + 1], 0}, NULL, 16);
	setb(env, self, "ret_data", out, len / 2);
}

JNIEXPORT void JNICALL Java_cn_lorbetec_WSR_charToStrHex(JNIEnv *env, jobject self, jbyteArray bytes, jint len) {
	unsigned char b[1023];
	char out[2048];
	if (len > 1023 || getb(env, bytes, b, len)) return;
	for (int i = 0; i < len; i++) sprintf(out + 2 * i, "%02X", b[i]);
	setb(env, self, "ret_data", out, 2 * len);
}

JNIEXPORT void JNICALL Java_cn_lorbetec_WSR_getDLLInfo(JNIEnv *env, jobject self) {
	const char *date = __DATE__;   /* "Mmm dd yyyy" */
	int month = (strstr("JanFebMarAprMayJunJulAugSepOctNovDec", (char[]) {date[0], date[1], date[2], 0}) - "JanFebMarAprMayJunJulAugSepOctNovDec") / 3 + 1;
	setd(env, self, "ret_dll_version", 1.0);
	setd(env, self, "ret_dll_builddate", atoi(date + 7) * 10000 + month * 100 + atoi(date + 4));
}
