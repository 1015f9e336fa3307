/*
 * Stand-in for the app's native H.264 decoder library (libdecoder.so, built on its bundled
 * FFmpeg): the JNI functions of com.camera.smartring.decode.H264SoftDecoder that the app calls,
 * init and decoderYUV, written on Debian's libavcodec.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>

#define MAX_CHANNELS 16

typedef struct {
    AVCodecContext *context;
    AVCodecParserContext *parser;
    AVPacket *packet;
    AVFrame *picture;
} Channel;

static Channel channels[MAX_CHANNELS];

static void close_channel(Channel *c)
{
    if (c->parser)
        av_parser_close(c->parser);
    avcodec_free_context(&c->context);
    av_packet_free(&c->packet);
    av_frame_free(&c->picture);
    memset(c, 0, sizeof(*c));
}

/* Opens an H.264 decoder for the channel (closing one it had); 0 on success, -1 on failure. */
JNIEXPORT jint JNICALL
Java_com_camera_smartring_decode_H264SoftDecoder_init(JNIEnv *env, jobject self, jint channel)
{
    if (channel < 0 || channel >= MAX_CHANNELS)
        return -1;
    Channel *c = &channels[channel];
    close_channel(c);
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    if (!codec)
        return -1;
    c->context = avcodec_alloc_context3(codec);
    c->parser = av_parser_init(AV_CODEC_ID_H264);
    c->packet = av_packet_alloc();
    c->picture = av_frame_alloc();
    if (!c->context || !c->parser || !c->packet || !c->picture)
        goto fail;
    c->context->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(c->context, codec, NULL) < 0)
        goto fail;
    return 0;
fail:
    close_channel(c);
    return -1;
}

/* Writes the decoded picture as I420 (Y, then U, then V, rows packed); its size, or 0. */
static int copy_picture(const AVFrame *picture, jbyte *out, jsize capacity)
{
    if (picture->format != AV_PIX_FMT_YUV420P && picture->format != AV_PIX_FMT_YUVJ420P)
        return 0;
    int w = picture->width, h = picture->height;
    if ((jsize)(w * h * 3 / 2) > capacity)
        return 0;
    for (int plane = 0; plane < 3; plane++) {
        int pw = plane ? w / 2 : w, ph = plane ? h / 2 : h;
        for (int row = 0; row < ph; row++) {
            memcpy(out, picture->data[plane] + row * picture->linesize[plane], pw);
            out += pw;
        }
    }
    return w * h * 3 / 2;
}

/*
 * Takes length bytes of an H.264 Annex B stream in any cut. When a picture comes out it is
 * written into frame and a number above 0 is returned, else 0 (negative on a bad call).
 */
JNIEXPORT jint JNICALL
Java_com_camera_smartring_decode_H264SoftDecoder_decoderYUV(JNIEnv *env, jobject self,
        jbyteArray data, jbyteArray frame, jint length, jint channel)
{
    if (channel < 0 || channel >= MAX_CHANNELS || !channels[channel].context || !data || !frame)
        return -1;
    Channel *c = &channels[channel];
    if (length > (*env)->GetArrayLength(env, data))
        length = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, frame, NULL);
    jsize capacity = (*env)->GetArrayLength(env, frame);
    int result = 0;
    const uint8_t *pos = (const uint8_t *)in;
    int remaining = length;
    while (remaining > 0) {
        int used = av_parser_parse2(c->parser, c->context, &c->packet->data, &c->packet->size,
                pos, remaining, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
        if (used < 0)
            break;
        pos += used;
        remaining -= used;
        if (c->packet->size == 0)
            continue;
        if (avcodec_send_packet(c->context, c->packet) < 0)
            continue;
        while (avcodec_receive_frame(c->context, c->picture) == 0) {
            int copied = copy_picture(c->picture, out, capacity);
            if (copied > 0)
                result = copied;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, frame, out, result > 0 ? 0 : JNI_ABORT);
    return result;
}
