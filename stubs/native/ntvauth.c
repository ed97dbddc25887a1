/*
 * Stand-in for the Windows native library ntvauth, which asks Windows' security services
 * for the NTLM messages of the logged-on user. Built here as libntvauth.so for NativeAuth:
 * getNegociateMessage builds an NTLMSSP negotiate (type 1) message naming this host,
 * getAuthenticateMessage answers the challenge (type 2) it is given with an authenticate
 * (type 3) message for the local user ($USER): empty domain, this host as workstation,
 * empty LM and NT responses, Unicode or OEM strings as the challenge chose. NativeAuth.context
 * holds the flags offered in the negotiate; release clears it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define NEGOTIATE_UNICODE 0x00000001UL
#define NEGOTIATE_OEM 0x00000002UL
#define REQUEST_TARGET 0x00000004UL
#define NEGOTIATE_NTLM 0x00000200UL
#define OEM_DOMAIN_SUPPLIED 0x00001000UL
#define OEM_WORKSTATION_SUPPLIED 0x00002000UL
#define NEGOTIATE_ALWAYS_SIGN 0x00008000UL

static void put16(unsigned char *p, unsigned long v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }
static void put32(unsigned char *p, unsigned long v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }
static unsigned long get32(const unsigned char *p) {
  return p[0] | p[1] << 8 | p[2] << 16 | (unsigned long)p[3] << 24;
}

/* Writes a security buffer: length, maximum length, offset */
static void secbuf(unsigned char *p, unsigned len, unsigned off) { put16(p, len); put16(p + 2, len); put32(p + 4, off); }

/* Copies s to p, as UTF-16LE (each byte widened) when unicode, else as is; returns the byte count */
static unsigned putstr(unsigned char *p, const char *s, int unicode) {
  unsigned n = strlen(s), i;
  if (!unicode) { memcpy(p, s, n); return n; }
  for (i = 0; i < n; i++) { p[2 * i] = (unsigned char)s[i]; p[2 * i + 1] = 0; }
  return 2 * n;
}

static jfieldID contextField(JNIEnv *env, jobject self) {
  return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "context", "J");
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *msg, unsigned len) {
  jbyteArray a = (*env)->NewByteArray(env, len);
  if (a != NULL) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)msg);
  return a;
}

static void localName(char *buf, const char *s, size_t size) {
  strncpy(buf, s ? s : "", size - 1);
  buf[size - 1] = 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lantelio_jintegra_NativeAuth_getNegociateMessage(JNIEnv *env, jobject self) {
  unsigned long flags = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM
    | OEM_DOMAIN_SUPPLIED | OEM_WORKSTATION_SUPPLIED | NEGOTIATE_ALWAYS_SIGN;
  char host[256];
  unsigned char msg[32 + sizeof host];
  unsigned hostLen;
  if (gethostname(host, sizeof host) != 0) host[0] = 0;
  host[sizeof host - 1] = 0;
  hostLen = strlen(host);
  memcpy(msg, "NTLMSSP", 8);
  put32(msg + 8, 1);
  put32(msg + 12, flags);
  secbuf(msg + 16, 0, 32 + hostLen); /* domain: empty, after the workstation */
  secbuf(msg + 24, hostLen, 32);     /* workstation, OEM */
  memcpy(msg + 32, host, hostLen);
  (*env)->SetLongField(env, self, contextField(env, self), (jlong)flags);
  return toArray(env, msg, 32 + hostLen);
}

JNIEXPORT jbyteArray JNICALL Java_com_lantelio_jintegra_NativeAuth_getAuthenticateMessage(JNIEnv *env, jobject self,
    jbyteArray challenge) {
  char user[256], host[256];
  unsigned char msg[64 + 2 * (sizeof user + sizeof host)];
  unsigned long agreed = 0, flags;
  unsigned userLen, hostLen;
  int unicode, found = 0;
  jsize len, i;
  jbyte *data;
  if (challenge == NULL) return NULL;
  len = (*env)->GetArrayLength(env, challenge);
  data = (*env)->GetByteArrayElements(env, challenge, NULL);
  /* The challenge message starts at its NTLMSSP signature: type, target name, flags, nonce */
  for (i = 0; i + 32 <= len && !found; i++) {
    const unsigned char *c = (const unsigned char *)data + i;
    if (memcmp(c, "NTLMSSP", 8) == 0 && get32(c + 8) == 2) {
      agreed = get32(c + 20) & (unsigned long)(*env)->GetLongField(env, self, contextField(env, self));
      found = 1;
    }
  }
  (*env)->ReleaseByteArrayElements(env, challenge, data, JNI_ABORT);
  if (!found) return NULL;
  unicode = (agreed & NEGOTIATE_UNICODE) != 0;
  flags = (agreed & (NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN)) | (unicode ? NEGOTIATE_UNICODE : NEGOTIATE_OEM);

  localName(user, getenv("USER"), sizeof user);
  if (gethostname(host, sizeof host) != 0) host[0] = 0;
  host[sizeof host - 1] = 0;
  /* Payload after the 64-byte header: domain (empty), user, workstation, then the empty session key, LM and NT */
  userLen = putstr(msg + 64, user, unicode);
  hostLen = putstr(msg + 64 + userLen, host, unicode);
  memcpy(msg, "NTLMSSP", 8);
  put32(msg + 8, 3);
  secbuf(msg + 12, 0, 64 + userLen + hostLen); /* LM response */
  secbuf(msg + 20, 0, 64 + userLen + hostLen); /* NT response */
  secbuf(msg + 28, 0, 64);                     /* domain */
  secbuf(msg + 36, userLen, 64);               /* user */
  secbuf(msg + 44, hostLen, 64 + userLen);     /* workstation */
  secbuf(msg + 52, 0, 64 + userLen + hostLen); /* session key */
  put32(msg + 60, flags);
  return toArray(env, msg, 64 + userLen + hostLen);
}

JNIEXPORT void JNICALL Java_com_lantelio_jintegra_NativeAuth_release(JNIEnv *env, jobject self) {
  (*env)->SetLongField(env, self, contextField(env, self), 0);
}
