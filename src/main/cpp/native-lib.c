/*
 * native-lib: the answer card reader behind com.raldetec.jindaomr.MainActivity.
 *
 * The card layout (Process's dw, lines 5 on of the card data) holds a block of 6 lines for each
 * ID digit, then one for each question:
 *   1. x of the first bubble's centre
 *   2. y of the first bubble's centre
 *   3. x step from one bubble to the next
 *   4. y step from one bubble to the next
 *   5. half-size of the square sampled around each bubble's centre
 *   6. the bubbles' labels in order, each followed by a comma: "0,1,...,9," or "A,B,C,D,"
 * Numbers 1-5 are in thousandths of the card frame: the card carries four solid black square
 * corner marks; (0,0) is the outer corner of the top-left mark, (1000,1000) the outer corner of
 * the bottom-right mark, x across and y down. The half-size is in thousandths of the frame's width.
 *
 * Process finds the frame's corners (in each quarter of the picture, the dark pixel nearest that
 * quarter's outer corner), places each bubble between them by bilinear interpolation, takes a
 * bubble as filled when at least half of the pixels of its square are dark, and returns one
 * bracket per block with the labels of its filled bubbles, e.g. "[4][2][A][BD][][C][A]". A picture
 * without a card gives a message for the user instead, one that does not start with '['.
 *
 * dz() is the card server's base address, fixed by the build (CARD_SERVER).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* One frame's dark/light map, 1 for a dark pixel; grown when a frame is larger. */
static unsigned char *darkMap;
static size_t darkMapSize;

JNIEXPORT jstring JNICALL
Java_com_raldetec_jindaomr_MainActivity_dz(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, CARD_SERVER);
}

static void growDarkMap(size_t size) {
    if (size > darkMapSize) {
        free(darkMap);
        darkMap = malloc(size);
        darkMapSize = darkMap != NULL ? size : 0;
    }
}

JNIEXPORT void JNICALL
Java_com_raldetec_jindaomr_MainActivity_MarrC(JNIEnv *env, jobject thiz) {
    growDarkMap(640 * 480);
}

/* Reads the Bitmap through its own methods, so the same code runs on Android and on the JVM. */
static int readDarkMap(JNIEnv *env, jobject bmp, int *width, int *height) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, w, 0, 0, w, h);
    growDarkMap((size_t) w * h);
    if ((*env)->ExceptionCheck(env) || darkMap == NULL) {
        return 0;
    }
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < w * h; i++) {
        int r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
        darkMap[i] = 299 * r + 587 * g + 114 * b < 128000;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
    *width = w;
    *height = h;
    return 1;
}

/* Corner q (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right): the dark pixel of that
 * quarter nearest its outer corner. */
static int findCorner(int w, int h, int q, double *cx, double *cy) {
    int right = q & 1, bottom = q >> 1, best = -1;
    for (int y = bottom * h / 2; y < (bottom + 1) * h / 2; y++) {
        for (int x = right * w / 2; x < (right + 1) * w / 2; x++) {
            int d = (right ? w - 1 - x : x) + (bottom ? h - 1 - y : y);
            if (darkMap[y * w + x] && (best < 0 || d < best)) {
                best = d;
                *cx = x;
                *cy = y;
            }
        }
    }
    return best >= 0;
}

/* Whether at least half of the square of half-size half around (px, py) is dark. */
static int isFilled(int w, int h, double px, double py, double half) {
    int dark = 0, all = 0;
    for (int y = (int) lround(py - half); y <= (int) lround(py + half); y++) {
        for (int x = (int) lround(px - half); x <= (int) lround(px + half); x++) {
            all++;
            if (x >= 0 && y >= 0 && x < w && y < h && darkMap[y * w + x]) {
                dark++;
            }
        }
    }
    return dark * 2 >= all;
}

JNIEXPORT jstring JNICALL
Java_com_raldetec_jindaomr_MainActivity_Process(JNIEnv *env, jobject thiz, jobject bmp, jstring dw,
                                                jfloat scale, jstring dCode, jstring yhm) {
    int w, h;
    double cx[4], cy[4];
    if (bmp == NULL || !readDarkMap(env, bmp, &w, &h)) {
        return (*env)->NewStringUTF(env, "图像读取失败");
    }
    for (int q = 0; q < 4; q++) {
        if (!findCorner(w, h, q, &cx[q], &cy[q])) {
            return (*env)->NewStringUTF(env, "未找到答题卡");
        }
    }
    double frameWidth = (hypot(cx[1] - cx[0], cy[1] - cy[0]) + hypot(cx[3] - cx[2], cy[3] - cy[2])) / 2;

    const char *layout = (*env)->GetStringUTFChars(env, dw, NULL);
    size_t length = strlen(layout);
    char *result = malloc(length * 2 + 16);
    size_t out = 0;
    double v[5];
    int field = 0;
    const char *line = layout;
    for (const char *end; (end = strchr(line, '\n')) != NULL; line = end + 1) {
        if (field < 5) {
            v[field++] = atof(line);
            continue;
        }
        /* Line 6: the labels, each followed by a comma. */
        field = 0;
        result[out++] = '[';
        int k = 0;
        for (const char *label = line, *comma; label < end && (comma = memchr(label, ',', end - label)) != NULL;
             label = comma + 1, k++) {
            double u = (v[0] + k * v[2]) / 1000, t = (v[1] + k * v[3]) / 1000;
            double px = (1 - u) * (1 - t) * cx[0] + u * (1 - t) * cx[1] + (1 - u) * t * cx[2] + u * t * cx[3];
            double py = (1 - u) * (1 - t) * cy[0] + u * (1 - t) * cy[1] + (1 - u) * t * cy[2] + u * t * cy[3];
            if (isFilled(w, h, px, py, v[4] / 1000 * frameWidth)) {
                memcpy(result + out, label, comma - label);
                out += comma - label;
            }
        }
        result[out++] = ']';
    }
    result[out] = '\0';
    (*env)->ReleaseStringUTFChars(env, dw, layout);
    jstring reading = (*env)->NewStringUTF(env, result);
    free(result);
    return reading;
}
