/*
 * Stand-in for the VM's native serial layer, which these machines lack: the native methods of
 * CommConnectionNatives, CommOutputStreamNatives and CommInputStreamNatives, over Linux tty
 * devices. No Java code loads it: the JVM does, with -agentpath, and then finds the JNI functions
 * here.
 *
 * Ports: the environment variable COMM_PORTS lists device paths, comma-separated; port i is the
 * i-th path, and its name is the path as written. Each entry that appears in the folder named by
 * COMM_HOTPLUG_DIR is a port plugged in, with a new id after the static ones.
 */
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <termios.h>
#include <unistd.h>

#include "ej_ecom_connection_comm_CommConnectionNatives.h"
#include "ej_ecom_connection_comm_CommInputStreamNatives.h"
#include "ej_ecom_connection_comm_CommOutputStreamNatives.h"

/* The codes of CommConnectionImpl and CommConnectionCreator. */
#define OK 0
#define ERR_COMM_INVALID -1
#define ERR_COMM_UNKNOWN -2
#define ERR_IS_CLOSED -3
#define ERR_CONF -4
#define ERR_IS_OPEN -5
#define ERR_BAUDRATE -7
#define ERR_BITSPERCHAR -8
#define ERR_STOPBITS -9
#define ERR_PARITY -10
#define RX_NO_DATA -0xC
#define TX_NO_DATA -0xD
#define MODIFIED_PORT_NO_DATA -17
#define CONNECTION_ADDED 1
#define CONNECTION_REMOVED 2

#define MAX_PORTS 64

/* The one property of each port. */
static const char DEVICE[] = "device";

struct port {
	char name[PATH_MAX];
	int known;  /* 0 once unregistered */
	int fd;     /* -1 while closed */
	int bits;   /* configured bits per char */
	int state;  /* for a plugged port: CONNECTION_ADDED, then CONNECTION_REMOVED */
};

static struct port ports[MAX_PORTS];
static int nbStatic, nbPorts;
/* Guards the table: the pump thread adds and forgets ports while others open them. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/** Lets the JVM load this library with -agentpath. */
JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	return 0;
}

static struct port *find(jint id) {
	return id >= 0 && id < nbPorts && ports[id].known ? &ports[id] : NULL;
}

static struct port *findOpen(jint id) {
	struct port *p = find(id);
	return p != NULL && p->fd >= 0 ? p : NULL;
}

static int addPort(const char *name, int state) {
	if (nbPorts == MAX_PORTS) {
		return -1;
	}
	struct port *p = &ports[nbPorts];
	snprintf(p->name, sizeof p->name, "%s", name);
	p->known = 1;
	p->fd = -1;
	p->bits = 8;
	p->state = state;
	return nbPorts++;
}

/* Copies a C string into a Java buffer of the given length; negative when it does not fit. */
static jint copyOut(JNIEnv *env, const char *s, jbyteArray buf, jint len) {
	jint n = strlen(s);
	if (n + 1 > len || n + 1 > (*env)->GetArrayLength(env, buf)) {
		return ERR_COMM_UNKNOWN;
	}
	(*env)->SetByteArrayRegion(env, buf, 0, n + 1, (const jbyte *) s);
	return n;
}

/* Copies a Java C-string buffer into s, of PATH_MAX bytes. */
static void copyIn(JNIEnv *env, jbyteArray buf, char *s) {
	jint n = (*env)->GetArrayLength(env, buf);
	if (n >= PATH_MAX) {
		n = PATH_MAX - 1;
	}
	(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) s);
	s[n] = 0;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_init(JNIEnv *env, jclass c) {
	const char *list = getenv("COMM_PORTS");
	if (list != NULL && nbPorts == 0) {
		char copy[strlen(list) + 1], *save;
		strcpy(copy, list);
		for (char *path = strtok_r(copy, ",", &save); path != NULL; path = strtok_r(NULL, ",", &save)) {
			addPort(path, 0);
		}
		nbStatic = nbPorts;
	}
	return nbStatic;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_openWithId(JNIEnv *env, jclass c, jint id) {
	pthread_mutex_lock(&lock);
	struct port *p = find(id);
	jint result = id;
	struct termios t;
	if (p == NULL) {
		result = ERR_COMM_INVALID;
	} else if (p->fd >= 0) {
		result = ERR_IS_OPEN;
	} else if ((p->fd = open(p->name, O_RDWR | O_NOCTTY | O_NONBLOCK)) < 0) {
		result = ERR_COMM_UNKNOWN;
	} else if (tcgetattr(p->fd, &t) < 0 || (cfmakeraw(&t), tcsetattr(p->fd, TCSANOW, &t)) < 0) {
		close(p->fd);
		p->fd = -1;
		result = ERR_COMM_UNKNOWN;
	} else {
		p->bits = 8;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_openWithName(JNIEnv *env, jclass c, jbyteArray name) {
	char s[PATH_MAX];
	copyIn(env, name, s);
	for (jint id = 0; id < nbPorts; id++) {
		if (ports[id].known && strcmp(ports[id].name, s) == 0) {
			return Java_ej_ecom_connection_comm_CommConnectionNatives_openWithId(env, c, id);
		}
	}
	return ERR_COMM_INVALID;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_configure(JNIEnv *env, jclass c, jint id, jint baudrate, jint databits, jint stopbits, jint parity) {
	static const struct { jint rate; speed_t speed; } speeds[] = {
		{50, B50}, {75, B75}, {110, B110}, {134, B134}, {150, B150}, {200, B200}, {300, B300},
		{600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400}, {4800, B4800}, {9600, B9600},
		{19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}, {230400, B230400},
		{460800, B460800}, {500000, B500000}, {576000, B576000}, {921600, B921600},
		{1000000, B1000000}, {1152000, B1152000}, {1500000, B1500000}, {2000000, B2000000},
		{2500000, B2500000}, {3000000, B3000000}, {3500000, B3500000}, {4000000, B4000000},
	};
	static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
	struct port *p = findOpen(id);
	struct termios t;
	int i = 0;
	while (i < (int) (sizeof speeds / sizeof speeds[0]) && speeds[i].rate != baudrate) {
		i++;
	}
	if (p == NULL) {
		return ERR_IS_CLOSED;
	} else if (i == sizeof speeds / sizeof speeds[0]) {
		return ERR_BAUDRATE;
	} else if (databits < 0 || databits > 3) {
		return ERR_BITSPERCHAR;
	} else if (stopbits < 0 || stopbits > 1) {
		return ERR_STOPBITS;
	} else if (parity < 0 || parity > 2) {
		return ERR_PARITY;
	}
	if (tcgetattr(p->fd, &t) < 0) {
		return ERR_CONF;
	}
	t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD);
	t.c_cflag |= sizes[databits] | (stopbits ? CSTOPB : 0) | (parity ? PARENB : 0) | (parity == 2 ? PARODD : 0);
	if (cfsetispeed(&t, speeds[i].speed) < 0 || cfsetospeed(&t, speeds[i].speed) < 0 || tcsetattr(p->fd, TCSANOW, &t) < 0) {
		return ERR_CONF;
	}
	/* Pseudo-terminals ignore the char size: the chars are cut to it here instead. */
	p->bits = databits + 5;
	return OK;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_closeNative(JNIEnv *env, jclass c, jint id) {
	pthread_mutex_lock(&lock);
	struct port *p = findOpen(id);
	if (p != NULL) {
		close(p->fd);
		p->fd = -1;
	}
	pthread_mutex_unlock(&lock);
	return p != NULL ? OK : ERR_IS_CLOSED;
}

/* The streams need no state of their own: they use the port's device. */
static jint streamState(jint id) {
	return findOpen(id) != NULL ? OK : ERR_IS_CLOSED;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommOutputStreamNatives_openUsartOutput(JNIEnv *env, jclass c, jint id) {
	return streamState(id);
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommOutputStreamNatives_closeUsartOutput(JNIEnv *env, jclass c, jint id) {
	return streamState(id);
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommInputStreamNatives_openUsartInput(JNIEnv *env, jclass c, jint id) {
	return streamState(id);
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommInputStreamNatives_closeUsartInput(JNIEnv *env, jclass c, jint id) {
	return streamState(id);
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommOutputStreamNatives_writeData(JNIEnv *env, jclass c, jint id, jint data) {
	struct port *p = findOpen(id);
	if (p == NULL) {
		return ERR_IS_CLOSED;
	}
	unsigned char b = data & ((1 << p->bits) - 1);
	if (write(p->fd, &b, 1) == 1) {
		return OK;
	}
	return errno == EAGAIN ? TX_NO_DATA : ERR_COMM_UNKNOWN;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommOutputStreamNatives_flush(JNIEnv *env, jclass c, jint id) {
	struct port *p = findOpen(id);
	if (p == NULL) {
		return ERR_IS_CLOSED;
	}
	return tcdrain(p->fd) == 0 ? OK : ERR_COMM_UNKNOWN;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommInputStreamNatives_readData(JNIEnv *env, jclass c, jint id) {
	struct port *p = findOpen(id);
	if (p == NULL) {
		return ERR_IS_CLOSED;
	}
	struct pollfd pfd = {p->fd, POLLIN, 0};
	unsigned char b;
	if (poll(&pfd, 1, 100) == 0) {
		return RX_NO_DATA;
	}
	ssize_t n = read(p->fd, &b, 1);
	if (n == 1) {
		return b & ((1 << p->bits) - 1);
	}
	return n < 0 && errno == EAGAIN ? RX_NO_DATA : ERR_COMM_UNKNOWN;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommInputStreamNatives_available(JNIEnv *env, jclass c, jint id) {
	struct port *p = findOpen(id);
	int n;
	if (p == NULL) {
		return ERR_IS_CLOSED;
	}
	return ioctl(p->fd, FIONREAD, &n) == 0 ? n : ERR_COMM_UNKNOWN;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_getPortName(JNIEnv *env, jclass c, jint id, jbyteArray name, jint len) {
	struct port *p = find(id);
	return p != NULL ? copyOut(env, p->name, name, len) : ERR_COMM_INVALID;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_getPropertyName(JNIEnv *env, jclass c, jint id, jint index, jbyteArray name, jint len) {
	return find(id) != NULL && index == 0 ? copyOut(env, DEVICE, name, len) : ERR_COMM_INVALID;
}

/* The device property is the real path of the tty behind the port's path. */
JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_getProperty(JNIEnv *env, jclass c, jint id, jbyteArray name, jbyteArray value, jint len) {
	struct port *p = find(id);
	char s[PATH_MAX], device[PATH_MAX];
	copyIn(env, name, s);
	if (p == NULL || strcmp(s, DEVICE) != 0 || realpath(p->name, device) == NULL) {
		return ERR_COMM_INVALID;
	}
	return copyOut(env, device, value, len);
}

/* Returns the id of a plugged port whose entry appeared or went away, or -1. */
static int scanHotplug(const char *dir) {
	char path[PATH_MAX];
	struct stat st;
	int id = -1;
	pthread_mutex_lock(&lock);
	for (int i = nbStatic; i < nbPorts && id < 0; i++) {
		if (ports[i].known && ports[i].state == CONNECTION_ADDED && lstat(ports[i].name, &st) < 0) {
			ports[i].state = CONNECTION_REMOVED;
			id = i;
		}
	}
	DIR *d = id < 0 ? opendir(dir) : NULL;
	for (struct dirent *e; d != NULL && id < 0 && (e = readdir(d)) != NULL; ) {
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		int i = nbStatic;
		while (i < nbPorts && !(ports[i].known && ports[i].state == CONNECTION_ADDED && strcmp(ports[i].name, path) == 0)) {
			i++;
		}
		if (e->d_name[0] != '.' && i == nbPorts) {
			id = addPort(path, CONNECTION_ADDED);
		}
	}
	if (d != NULL) {
		closedir(d);
	}
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_getModifiedPort(JNIEnv *env, jclass c) {
	const char *dir = getenv("COMM_HOTPLUG_DIR");
	for (int i = 0; i < 10; i++) {
		int id = dir != NULL ? scanHotplug(dir) : -1;
		if (id >= 0) {
			return id;
		}
		usleep(100000);
	}
	return MODIFIED_PORT_NO_DATA;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_getModifiedPortState(JNIEnv *env, jclass c, jint id) {
	struct port *p = find(id);
	return p != NULL && id >= nbStatic ? p->state : ERR_COMM_INVALID;
}

JNIEXPORT jint JNICALL Java_ej_ecom_connection_comm_CommConnectionNatives_unregister(JNIEnv *env, jclass c, jint id) {
	pthread_mutex_lock(&lock);
	struct port *p = find(id);
	if (p != NULL) {
		if (p->fd >= 0) {
			close(p->fd);
		}
		p->known = 0;
	}
	pthread_mutex_unlock(&lock);
	return p != NULL ? OK : ERR_COMM_INVALID;
}
