/*
 * JNI glue of com.brinolio.flac.FlacFile over libFLAC: mono, 16 bit, 44100 Hz, blocks of 4096
 * samples. Encoder and calibration decoder belong to the Java object that created them; the
 * metadata and range reads open and close their own decoder.
 *
 * Status codes: 0 = OK; createFlac and openFlacForCalcF return libFLAC's init status (-1 when
 * there is no encoder); writeData and finishEncoder return 100 + the encoder state on failure,
 * which never collides with FlacFile.MY_ENCODER_WRITE_ALLOWANCE_EXCEEDED.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <FLAC/stream_decoder.h>
#include <FLAC/stream_encoder.h>

#define SAMPLE_RATE 44100
#define BLOCK_SIZE 4096

static jmethodID flacDataRead, flacReadError, metadataError, metadataInitStatus, flacMetadata;

/* What a decoder callback needs to reach its Java object, and the range a read delivers. */
typedef struct
{
    JNIEnv *env;
    jobject obj;
    FLAC__uint64 total;     /* samples from STREAMINFO */
    FLAC__uint64 counted;   /* samples decoded, when STREAMINFO has no total */
    long frames;            /* frames delivered so far */
    int ranged;             /* -1: metadata; 0: whole frames, held in frame until libFLAC returns;
                               1: the samples from..to in chunks */
    jshort *frame;
    unsigned frameLen;
    FLAC__uint64 frameStart;
    jlong fileStart;        /* global index of the file's first sample */
    FLAC__uint64 from, to;  /* wanted samples in the file, to exclusive */
    jshort chunk[BLOCK_SIZE];
    int chunkLen;
    jlong chunkStart;
    int done;               /* the last wanted sample was delivered */
} Client;

/* Encoder and calibration decoder of one Java object. */
typedef struct Owner
{
    jobject ref;
    FLAC__StreamEncoder *encoder;
    FLAC__StreamDecoder *decoder;
    Client client;
    struct Owner *next;
} Owner;

static Owner *owners;
static pthread_mutex_t ownersLock = PTHREAD_MUTEX_INITIALIZER;
/* The calibration reader is closed on its own thread while the next stage may still pull a frame;
 * recursive, since flacDataRead asks for the next frame from inside readNextFrame. */
static pthread_mutex_t calcLock;

static Owner *ownerOf(JNIEnv *env, jobject obj, int create)
{
    pthread_mutex_lock(&ownersLock);
    Owner *o = owners;
    while (o != NULL && !(*env)->IsSameObject(env, o->ref, obj))
    {
        o = o->next;
    }
    if (o == NULL && create)
    {
        o = calloc(1, sizeof(Owner));
        o->ref = (*env)->NewGlobalRef(env, obj);
        o->next = owners;
        owners = o;
    }
    pthread_mutex_unlock(&ownersLock);
    return o;
}

/* Drops the entry once it holds neither an encoder nor a decoder. */
static void releaseOwner(JNIEnv *env, Owner *owner)
{
    if (owner->encoder != NULL || owner->decoder != NULL)
    {
        return;
    }
    pthread_mutex_lock(&ownersLock);
    Owner **p = &owners;
    while (*p != owner)
    {
        p = &(*p)->next;
    }
    *p = owner->next;
    pthread_mutex_unlock(&ownersLock);
    (*env)->DeleteGlobalRef(env, owner->ref);
    free(owner);
}

static void deliver(Client *c, jlong start, const jshort *samples, int count)
{
    JNIEnv *env = c->env;
    jshortArray array = (*env)->NewShortArray(env, count);
    (*env)->SetShortArrayRegion(env, array, 0, count, samples);
    (*env)->CallVoidMethod(env, c->obj, flacDataRead, start, array);
    (*env)->DeleteLocalRef(env, array);
}

static FLAC__StreamDecoderWriteStatus onWrite(const FLAC__StreamDecoder *decoder,
                                              const FLAC__Frame *frame,
                                              const FLAC__int32 *const buffer[], void *data)
{
    Client *c = data;
    unsigned n = frame->header.blocksize;
    FLAC__uint64 first = frame->header.number.sample_number;
    c->counted += n;
    if (c->obj == NULL)
    {
        return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
    }
    if (!c->ranged)
    {
        // Java may ask for the next frame from inside flacDataRead, so the frame is handed on
        // only after libFLAC has returned.
        c->frame = realloc(c->frame, n * sizeof(jshort));
        for (unsigned i = 0; i < n; i++)
        {
            c->frame[i] = (jshort) buffer[0][i];
        }
        c->frameLen = n;
        c->frameStart = first;
        c->frames++;
        return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
    }
    c->frames++;
    // Chunks end at global multiples of BLOCK_SIZE, so each one is a cache block or its part.
    for (unsigned i = 0; i < n; i++)
    {
        FLAC__uint64 pos = first + i;
        if (pos < c->from || pos >= c->to)
        {
            continue;
        }
        jlong global = c->fileStart + (jlong) pos;
        if (c->chunkLen == 0)
        {
            c->chunkStart = global;
        }
        c->chunk[c->chunkLen++] = (jshort) buffer[0][i];
        if ((global + 1) % BLOCK_SIZE == 0 || pos + 1 == c->to)
        {
            deliver(c, c->chunkStart, c->chunk, c->chunkLen);
            c->chunkLen = 0;
            c->done = pos + 1 == c->to;
        }
    }
    return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
}

static void onMetadata(const FLAC__StreamDecoder *decoder, const FLAC__StreamMetadata *metadata,
                       void *data)
{
    if (metadata->type == FLAC__METADATA_TYPE_STREAMINFO)
    {
        ((Client *) data)->total = metadata->data.stream_info.total_samples;
    }
}

static void onError(const FLAC__StreamDecoder *decoder, FLAC__StreamDecoderErrorStatus status,
                    void *data)
{
    Client *c = data;
    if (c->obj != NULL)
    {
        (*c->env)->CallVoidMethod(c->env, c->obj, c->ranged >= 0 ? flacReadError : metadataError,
                                  (jint) status);
    }
}

static FLAC__StreamDecoderInitStatus openDecoder(JNIEnv *env, jstring path,
                                                 FLAC__StreamDecoder **decoder, Client *client)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    *decoder = FLAC__stream_decoder_new();
    FLAC__StreamDecoderInitStatus status = FLAC__stream_decoder_init_file(
            *decoder, name, onWrite, onMetadata, onError, client);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (status != FLAC__STREAM_DECODER_INIT_STATUS_OK)
    {
        FLAC__stream_decoder_delete(*decoder);
        *decoder = NULL;
    }
    return status;
}

JNIEXPORT void JNICALL Java_com_brinolio_flac_FlacFile_nativeInit(JNIEnv *env, jclass cls)
{
    flacDataRead = (*env)->GetMethodID(env, cls, "flacDataRead", "(J[S)V");
    flacReadError = (*env)->GetMethodID(env, cls, "flacReadError", "(I)V");
    metadataError = (*env)->GetMethodID(env, cls, "accessFlacForMetadataError", "(I)V");
    metadataInitStatus = (*env)->GetMethodID(env, cls, "accessFlacForMetadataInitStatus", "(II)V");
    flacMetadata = (*env)->GetMethodID(env, cls, "flacMetadata", "(JI)V");
    pthread_mutexattr_t recursive;
    pthread_mutexattr_init(&recursive);
    pthread_mutexattr_settype(&recursive, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&calcLock, &recursive);
}

// ── encoder ──

JNIEXPORT jint JNICALL Java_com_brinolio_flac_FlacFile_createEncoder(JNIEnv *env, jobject obj)
{
    Owner *owner = ownerOf(env, obj, 1);
    if (owner->encoder == NULL)
    {
        owner->encoder = FLAC__stream_encoder_new();
    }
    return owner->encoder != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_brinolio_flac_FlacFile_createFlac(JNIEnv *env, jobject obj,
                                                                  jstring path)
{
    Owner *owner = ownerOf(env, obj, 0);
    if (owner == NULL || owner->encoder == NULL)
    {
        return -1;
    }
    FLAC__StreamEncoder *encoder = owner->encoder;
    // finish() resets the settings, so they are given again for every file.
    FLAC__stream_encoder_set_channels(encoder, 1);
    FLAC__stream_encoder_set_bits_per_sample(encoder, 16);
    FLAC__stream_encoder_set_sample_rate(encoder, SAMPLE_RATE);
    FLAC__stream_encoder_set_compression_level(encoder, 5);
    FLAC__stream_encoder_set_blocksize(encoder, BLOCK_SIZE);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FLAC__StreamEncoderInitStatus status = FLAC__stream_encoder_init_file(encoder, name, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return status;
}

JNIEXPORT jint JNICALL Java_com_brinolio_flac_FlacFile_writeData(JNIEnv *env, jobject obj,
                                                                 jintArray buffer)
{
    Owner *owner = ownerOf(env, obj, 0);
    if (owner == NULL || owner->encoder == NULL)
    {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, buffer);
    jint *samples = (*env)->GetIntArrayElements(env, buffer, NULL);
    FLAC__bool ok = FLAC__stream_encoder_process_interleaved(owner->encoder,
                                                             (const FLAC__int32 *) samples, n);
    (*env)->ReleaseIntArrayElements(env, buffer, samples, JNI_ABORT);
    return ok ? 0 : 100 + FLAC__stream_encoder_get_state(owner->encoder);
}

JNIEXPORT jint JNICALL Java_com_brinolio_flac_FlacFile_finishEncoder(JNIEnv *env, jobject obj)
{
    Owner *owner = ownerOf(env, obj, 0);
    if (owner == NULL || owner->encoder == NULL)
    {
        return -1;
    }
    FLAC__StreamEncoderState state = FLAC__stream_encoder_get_state(owner->encoder);
    return FLAC__stream_encoder_finish(owner->encoder) ? 0 : 100 + state;
}

JNIEXPORT void JNICALL Java_com_brinolio_flac_FlacFile_destroyEncoder(JNIEnv *env, jobject obj)
{
    Owner *owner = ownerOf(env, obj, 0);
    if (owner != NULL && owner->encoder != NULL)
    {
        FLAC__stream_encoder_delete(owner->encoder);
        owner->encoder = NULL;
        releaseOwner(env, owner);
    }
}

// ── whole files and ranges (FlacSampleCache) ──

JNIEXPORT jlongArray JNICALL Java_com_brinolio_flac_FlacFile_accessFlacForMetadata(
        JNIEnv *env, jobject obj, jobjectArray paths)
{
    jsize n = (*env)->GetArrayLength(env, paths);
    jlong *counts = calloc(n > 0 ? n : 1, sizeof(jlong));
    jlongArray result = NULL;
    jsize i;
    for (i = 0; i < n; i++)
    {
        Client client = {env, obj, 0, 0, 0, -1};
        FLAC__StreamDecoder *decoder;
        jstring path = (*env)->GetObjectArrayElement(env, paths, i);
        FLAC__StreamDecoderInitStatus status = openDecoder(env, path, &decoder, &client);
        (*env)->DeleteLocalRef(env, path);
        if (status != FLAC__STREAM_DECODER_INIT_STATUS_OK)
        {
            (*env)->CallVoidMethod(env, obj, metadataInitStatus, (jint) i, (jint) status);
            break;
        }
        FLAC__bool ok = FLAC__stream_decoder_process_until_end_of_metadata(decoder);
        if (ok && client.total == 0)
        {
            // A file that was never finished has no total in STREAMINFO: count its frames.
            client.obj = NULL;
            ok = FLAC__stream_decoder_process_until_end_of_stream(decoder);
            client.total = client.counted;
        }
        jint state = FLAC__stream_decoder_get_state(decoder);
        FLAC__stream_decoder_delete(decoder);
        (*env)->CallVoidMethod(env, obj, flacMetadata, (jlong) client.total, ok ? 0 : state);
        if (!ok)
        {
            (*env)->CallVoidMethod(env, obj, metadataError, state);
            break;
        }
        counts[i] = (jlong) client.total;
    }
    if (i == n)
    {
        result = (*env)->NewLongArray(env, n);
        (*env)->SetLongArrayRegion(env, result, 0, n, counts);
    }
    free(counts);
    return result;
}

JNIEXPORT jint JNICALL Java_com_brinolio_flac_FlacFile_readFramesFromFile(
        JNIEnv *env, jobject obj, jstring path, jlong fileStart, jlong offset, jint count)
{
    Client *client = calloc(1, sizeof(Client));
    client->env = env;
    client->obj = obj;
    client->ranged = 1;
    client->fileStart = fileStart;
    client->from = (FLAC__uint64) offset;
    client->to = (FLAC__uint64) (offset + count);
    FLAC__StreamDecoder *decoder;
    jint status = openDecoder(env, path, &decoder, client);
    if (status == FLAC__STREAM_DECODER_INIT_STATUS_OK)
    {
        FLAC__bool ok = FLAC__stream_decoder_process_until_end_of_metadata(decoder)
                        && (offset == 0 || FLAC__stream_decoder_seek_absolute(decoder, offset));
        // The seek already delivered the target frame's tail; go on until the range is full.
        while (ok && !client->done
               && FLAC__stream_decoder_get_state(decoder) != FLAC__STREAM_DECODER_END_OF_STREAM)
        {
            long frames = client->frames;
            ok = FLAC__stream_decoder_process_single(decoder) && client->frames > frames;
        }
        if (client->chunkLen > 0)
        {
            deliver(client, client->chunkStart, client->chunk, client->chunkLen);
        }
        status = ok ? 0 : FLAC__stream_decoder_get_state(decoder);
        FLAC__stream_decoder_delete(decoder);
    }
    else
    {
        (*env)->CallVoidMethod(env, obj, flacReadError, status);
    }
    free(client);
    return status;
}

// ── frame by frame (calibration reader) ──

JNIEXPORT jint JNICALL Java_com_brinolio_flac_FlacFile_openFlacForCalcF(JNIEnv *env, jobject obj,
                                                                       jstring path)
{
    pthread_mutex_lock(&calcLock);
    Owner *owner = ownerOf(env, obj, 1);
    if (owner->decoder != NULL)
    {
        FLAC__stream_decoder_delete(owner->decoder);
        free(owner->client.frame);
    }
    owner->client = (Client) {env, obj};
    jint status = openDecoder(env, path, &owner->decoder, &owner->client);
    if (status != FLAC__STREAM_DECODER_INIT_STATUS_OK)
    {
        releaseOwner(env, owner);
    }
    pthread_mutex_unlock(&calcLock);
    return status;
}

/* Decodes up to the next audio frame and hands it to flacDataRead; false at the end or on error.
 * FlacReadProcess calls it again from inside flacDataRead. */
JNIEXPORT jboolean JNICALL Java_com_brinolio_flac_FlacFile_readNextFrame(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&calcLock);
    Owner *owner = ownerOf(env, obj, 0);
    jboolean read = owner != NULL && owner->decoder != NULL;
    if (read)
    {
        Client *client = &owner->client;
        client->env = env;
        client->obj = obj;
        long frames = client->frames;
        while (read && client->frames == frames)
        {
            read = FLAC__stream_decoder_get_state(owner->decoder) < FLAC__STREAM_DECODER_END_OF_STREAM
                   && FLAC__stream_decoder_process_single(owner->decoder);
        }
        if (read)
        {
            deliver(client, (jlong) client->frameStart, client->frame, client->frameLen);
        }
    }
    pthread_mutex_unlock(&calcLock);
    return read;
}

JNIEXPORT jboolean JNICALL Java_com_brinolio_flac_FlacFile_closeFlacForCalcF(JNIEnv *env,
                                                                            jobject obj)
{
    pthread_mutex_lock(&calcLock);
    Owner *owner = ownerOf(env, obj, 0);
    jboolean closed = owner != NULL && owner->decoder != NULL;
    if (closed)
    {
        FLAC__stream_decoder_delete(owner->decoder);
        owner->decoder = NULL;
        free(owner->client.frame);
        owner->client.frame = NULL;
        releaseOwner(env, owner);
    }
    pthread_mutex_unlock(&calcLock);
    return closed;
}
