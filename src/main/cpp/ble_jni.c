/*
 * ble_jni: the compressors of BluetoothTransferReader. Each gives zlib's format (deflate with the
 * zlib header) of its arrays joined in order as one stream, which the labels inflate. A zlib
 * failure or a lack of memory raises a Java exception instead of crashing the JVM.
 */
#include <jni.h>
#include <stdlib.h>
#include <zlib.h>

static jbyteArray fail(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
    return NULL;
}

static jbyteArray compress_arrays(JNIEnv *env, jbyteArray *arrays, int count)
{
    z_stream zs = {0};
    uLong total = 0;
    for (int i = 0; i < count; i++) {
        if (arrays[i] == NULL)
            return fail(env, "java/lang/NullPointerException", "input array is null");
        total += (uLong)(*env)->GetArrayLength(env, arrays[i]);
    }
    if (deflateInit(&zs, Z_DEFAULT_COMPRESSION) != Z_OK)
        return fail(env, "java/lang/IllegalStateException", "deflateInit failed");
    uLong bound = deflateBound(&zs, total) + 16;
    Bytef *out = malloc(bound);
    if (out == NULL) {
        deflateEnd(&zs);
        return fail(env, "java/lang/OutOfMemoryError", "no memory for compressed data");
    }
    zs.next_out = out;
    zs.avail_out = (uInt)bound;
    int rc = Z_OK;
    for (int i = 0; i < count && rc == Z_OK; i++) {
        jsize len = (*env)->GetArrayLength(env, arrays[i]);
        jbyte *in = (*env)->GetByteArrayElements(env, arrays[i], NULL);
        if (in == NULL) {
            rc = Z_MEM_ERROR;
            break;
        }
        zs.next_in = (Bytef *)in;
        zs.avail_in = (uInt)len;
        int last = i == count - 1;
        rc = deflate(&zs, last ? Z_FINISH : Z_NO_FLUSH);
        /* an empty array in the middle gives deflate nothing to do */
        if (!last && rc == Z_BUF_ERROR)
            rc = Z_OK;
        (*env)->ReleaseByteArrayElements(env, arrays[i], in, JNI_ABORT);
    }
    uLong size = zs.total_out;
    deflateEnd(&zs);
    if (rc != Z_STREAM_END) {
        free(out);
        if (rc == Z_MEM_ERROR)
            return fail(env, "java/lang/OutOfMemoryError", "no memory for compression");
        return fail(env, "java/lang/IllegalStateException", "deflate failed");
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize)size);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize)size, (const jbyte *)out);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress(JNIEnv *env, jclass cls, jbyteArray input)
{
    jbyteArray arrays[] = {input};
    return compress_arrays(env, arrays, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress2(JNIEnv *env, jclass cls, jbyteArray input, jbyteArray input2)
{
    jbyteArray arrays[] = {input, input2};
    return compress_arrays(env, arrays, 2);
}

JNIEXPORT jbyteArray JNICALL
Java_com_prileren_BluetoothleTransfer_BluetoothTransferReader_compress3(JNIEnv *env, jclass cls, jbyteArray input, jbyteArray input2, jbyteArray input3)
{
    jbyteArray arrays[] = {input, input2, input3};
    return compress_arrays(env, arrays, 3);
}
