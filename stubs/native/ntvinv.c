/*
 * Stand-in for the Windows native library ntvinv, which loads Windows' COM runtime into the
 * Java process. Built here as libntvinv.so; there is no COM to start, so:
 * - NativeInitInproc.initializeCOM and NativeObjRef.initializeCOM answer a line naming the
 *   options they were given;
 * - NativeObjectProxy.thunkFor gets the object's proxy from ObjectExporter.objectProxyFor (the
 *   NativeObjectProxy COM's calls would reach) and hands out a JNI global reference to it as the
 *   interface pointer (distinct and non-zero per call, 0 for no object or no proxy);
 * - NativeObjRef.releasePtr deletes that global reference.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define BOOL(b) ((b) ? "true" : "false")

JNIEXPORT jstring JNICALL Java_com_lantelio_jintegra_NativeInitInproc_initializeCOM(JNIEnv *env, jclass cls,
    jboolean noGIT, jboolean dontDetachJNIThreads, jboolean matchThreads) {
  char line[200];
  snprintf(line, sizeof line, "COM stand-in initialized in process: noGIT=%s dontDetachJNIThreads=%s matchThreads=%s",
    BOOL(noGIT), BOOL(dontDetachJNIThreads), BOOL(matchThreads));
  return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jstring JNICALL Java_com_lantelio_jintegra_NativeObjRef_initializeCOM(JNIEnv *env, jclass cls,
    jint threadingModel, jboolean inproc, jboolean noGIT, jboolean dontDetachJNIThreads, jboolean matchThreads) {
  char line[240];
  snprintf(line, sizeof line, "COM stand-in initialized: threadingModel=%d inproc=%s noGIT=%s "
    "dontDetachJNIThreads=%s matchThreads=%s", (int)threadingModel, BOOL(inproc), BOOL(noGIT),
    BOOL(dontDetachJNIThreads), BOOL(matchThreads));
  return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jlong JNICALL Java_com_lantelio_jintegra_NativeObjectProxy_thunkFor(JNIEnv *env, jclass cls,
    jobject obj, jstring iid) {
  jclass exporter = (*env)->FindClass(env, "com/lantelio/jintegra/ObjectExporter");
  jmethodID proxyFor;
  jobject proxy;
  if (obj == NULL || exporter == NULL) return 0;
  proxyFor = (*env)->GetStaticMethodID(env, exporter, "objectProxyFor",
    "(Ljava/lang/Object;)Lcom/lantelio/jintegra/ObjectProxy;");
  if (proxyFor == NULL) return 0;
  proxy = (*env)->CallStaticObjectMethod(env, exporter, proxyFor, obj);
  return proxy == NULL ? 0 : (jlong)(intptr_t)(*env)->NewGlobalRef(env, proxy);
}

JNIEXPORT void JNICALL Java_com_lantelio_jintegra_NativeObjRef_releasePtr(JNIEnv *env, jclass cls,
    jlong ptr, jint gitCookie) {
  if (ptr != 0) (*env)->DeleteGlobalRef(env, (jobject)(intptr_t)ptr);
}
