/*
 * Stand-in for the closed native OCR engine that OcrEngine loads as libqurammi.so.
 *
 * It is not the maker's engine: it lets the library's Java code run, with the real work handed to
 * Debian's packages: leptonica decodes JPEG/PNG, scales, warps and encodes JPEG; tesseract (eng)
 * reads the text lines and their boxes; zbar reads barcodes. It has no licence logic: getKey
 * returns an empty string, so the licence flows refuse, and ocrConfig.licenseKey is ignored; with
 * no key, writeEncryptedBuffer encrypts nothing and returns null.
 * Face and eye scores, the spoof verdict (idTruth) and fd_confidence are not computed.
 *
 * Reading rule: text lines are read with tesseract once the background beside a card (what is
 * dark and joined to the picture's edge) is painted white, leaving out the characters that still
 * touch the picture's edge; spaces are dropped before matching, and each value is the first that
 * has its shape:
 *   registration number  NNNNNN-NNNNNNN (resident, licence and alien cards, health insurance,
 *                        certificate of income); idValid tells whether its check digit holds
 *   licence number       NN-NN-NNNNNN-NN
 *   dates                YYYY.MM.DD: the issue date is the first one
 *   name                 the first line without digits, from its first to its last two letters
 *                        in a row (stray marks at its ends are left out)
 *   region               the same, below the issue date (scanRegion)
 *   licence serial       a word of 6 to 12 capital letters and digits, with both (scanLicenseSerial)
 *   licence type         what follows the word CLASS on its line (scanLicenseType)
 *   passport             two MRZ lines of A-Z, 0-9 and < only, read again with those characters
 *                        alone where that fits the MRZ as well or better: the first starts with
 *                        P, holds << and is padded to 44 with <; the second has 44, and
 *                        look-alikes in its letter and digit places are mended (0 and O, and
 *                        the like)
 *   alien card back      serial as for the licence; each line with two dates is a permission
 *                        date, an expiry date and the rest of the line as its confirmation
 *   giro                 a line of four or more digit groups: giro number, customer number,
 *                        amount, code
 *   credit card          NNNN NNNN NNNN NNNN (or 4-6-5 digits), expiry MM/YY, holder as name
 *   business number      NNN-NN-NNNNN (certificate of income, all of them)
 * ID_AUTO picks the card by what it read: a licence number gives a driver licence, MRZ lines a
 * passport, else a registration number a resident card. A scan is complete when the type's key
 * field was read: the registration number (resident, alien front, health insurance, income),
 * the licence number, the MRZ lines, a permission line (alien back), the giro number or the card
 * number. With onlySsa no text is read.
 */
#include <jni.h>
#include <ctype.h>
#include <regex.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

#include <leptonica/allheaders.h>
#include <tesseract/capi.h>
#include <zbar.h>

#define FN(name) Java_com_norsania_mi_engine_OcrEngine_##name

/* ScannerWrapper.ScannerType values */
enum { T_CREDIT = 1, T_ID_AUTO, T_ID_ALIEN, T_ID_ALIEN_BACK, T_PASSPORT, T_GIRO, T_HEALTH_INSURANCE, T_INCOME, T_BARCODE };
/* ScannerWrapper.IDCardType values for ID_AUTO */
enum { ID_DRIVER_LICENSE = 1, ID_PASSPORT = 2, ID_RESIDENT = 3 };

#define PORTRAIT_W 310
#define PORTRAIT_H 375
#define CARD_W 960
#define CARD_H 604
#define PASSPORT_W 858
#define MAX_LINES 64
#define MAX_TEXT 256

typedef struct {
    TessBaseAPI *api;
    int stopped;
    unsigned char *image[3]; /* portrait, marked card, card as scanned: RGBA */
    int imageSize[3];
} Scanner;

typedef struct {
    char text[MAX_TEXT];    /* as read, ASCII only */
    char compact[MAX_TEXT]; /* without spaces */
    int box[4];
} Line;

/* ---- JNI helpers ---- */

static jfieldID fieldOf(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static int getInt(JNIEnv *env, jobject o, const char *name) { return (*env)->GetIntField(env, o, fieldOf(env, o, name, "I")); }
static int getBool(JNIEnv *env, jobject o, const char *name) { return (*env)->GetBooleanField(env, o, fieldOf(env, o, name, "Z")); }
static void setInt(JNIEnv *env, jobject o, const char *name, int v) { (*env)->SetIntField(env, o, fieldOf(env, o, name, "I"), v); }
static void setBool(JNIEnv *env, jobject o, const char *name, int v) { (*env)->SetBooleanField(env, o, fieldOf(env, o, name, "Z"), v ? JNI_TRUE : JNI_FALSE); }
static void setFloat(JNIEnv *env, jobject o, const char *name, float v) { (*env)->SetFloatField(env, o, fieldOf(env, o, name, "F"), v); }

static jobject getObject(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, o, fieldOf(env, o, name, sig));
}

static void setObject(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v) {
    (*env)->SetObjectField(env, o, fieldOf(env, o, name, sig), v);
    (*env)->DeleteLocalRef(env, v);
}

static void setString(JNIEnv *env, jobject o, const char *name, const char *s) {
    if (s && *s)
        setObject(env, o, name, "Ljava/lang/String;", (*env)->NewStringUTF(env, s));
}

static jobject newStringBuffer(JNIEnv *env, const char *s) {
    jclass c = (*env)->FindClass(env, "java/lang/StringBuffer");
    jobject sb = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, s));
    (*env)->DeleteLocalRef(env, c);
    return sb;
}

static void setStringBuffer(JNIEnv *env, jobject o, const char *name, const char *s) {
    if (s && *s)
        setObject(env, o, name, "Ljava/lang/StringBuffer;", newStringBuffer(env, s));
}

static void setStringArray(JNIEnv *env, jobject o, const char *name, char items[][MAX_TEXT], int n) {
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, items[i]));
    setObject(env, o, name, "[Ljava/lang/String;", a);
}

static void setRect(JNIEnv *env, jobject o, const char *name, const int *box) {
    static const int zero[4] = {0, 0, 0, 0};
    jintArray a = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, a, 0, 4, box ? box : zero);
    setObject(env, o, name, "[I", a);
}

static void setErrorCode(JNIEnv *env, jobject dInfo, const char *code) {
    const char *sig = "Lcom/norsania/mi/engine/DetectionInfo$ErrorCode;";
    jclass c = (*env)->FindClass(env, "com/norsania/mi/engine/DetectionInfo$ErrorCode");
    jobject v = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, code, sig));
    setObject(env, dInfo, "errorCode", sig, v);
}

static jbyteArray toByteArray(JNIEnv *env, const unsigned char *data, int size) {
    if (!data)
        return NULL;
    jbyteArray a = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, a, 0, size, (const jbyte *) data);
    return a;
}

/* ---- pixels ---- */

static PIX *pixFromRGBA(const unsigned char *rgba, int w, int h) {
    PIX *pix = pixCreate(w, h, 32);
    l_uint32 *data = pixGetData(pix);
    int wpl = pixGetWpl(pix);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const unsigned char *p = rgba + 4 * ((size_t) y * w + x);
            composeRGBAPixel(p[0], p[1], p[2], 255, data + y * wpl + x);
        }
    return pix;
}

static void rgbToNV21(const unsigned char *rgba, int w, int h, unsigned char *nv21) {
    unsigned char *vu = nv21 + (size_t) w * h;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const unsigned char *p = rgba + 4 * ((size_t) y * w + x);
            int r = p[0], g = p[1], b = p[2];
            nv21[(size_t) y * w + x] = (unsigned char) ((77 * r + 150 * g + 29 * b) >> 8);
            if (!(x & 1) && !(y & 1)) {
                unsigned char *c = vu + 2 * ((size_t) (y >> 1) * ((w + 1) >> 1) + (x >> 1));
                c[0] = (unsigned char) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                c[1] = (unsigned char) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
            }
        }
}

/* Nearest-neighbour scale of an RGBA image; the caller frees the result. */
static unsigned char *scaleRGBA(const unsigned char *src, int sw, int sh, int sx0, int sy0, int cw, int ch, int dw, int dh) {
    unsigned char *dst = malloc((size_t) dw * dh * 4);
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            int sx = sx0 + x * cw / dw, sy = sy0 + y * ch / dh;
            if (sx >= sw) sx = sw - 1;
            if (sy >= sh) sy = sh - 1;
            memcpy(dst + 4 * ((size_t) y * dw + x), src + 4 * ((size_t) sy * sw + sx), 4);
        }
    return dst;
}

/* Backward projective map from the rectangle (ox, oy, cw, ch) of the output onto the quad. */
static l_float32 *quadTransform(const jfloat *quad, int ox, int oy, int cw, int ch) {
    float area = 0;
    for (int i = 0; i < 4; i++)
        area += quad[2 * i] * quad[(2 * i + 3) % 8] - quad[(2 * i + 2) % 8] * quad[2 * i + 1];
    if (area > -1 && area < 1)
        return NULL;
    PTA *rect = ptaCreate(4), *src = ptaCreate(4);
    ptaAddPt(rect, ox, oy);
    ptaAddPt(rect, ox + cw, oy);
    ptaAddPt(rect, ox + cw, oy + ch);
    ptaAddPt(rect, ox, oy + ch);
    for (int i = 0; i < 4; i++)
        ptaAddPt(src, quad[2 * i], quad[2 * i + 1]);
    l_float32 *vc = NULL;
    if (getProjectiveXformCoeffs(rect, src, &vc) != 0)
        vc = NULL;
    ptaDestroy(&rect);
    ptaDestroy(&src);
    return vc;
}

/* Warps the quad of an RGBA (type 1) or NV21 (type 0) picture; pixels outside it stay black. */
static int warp(JNIEnv *env, jbyteArray in, int w, int h, int type, jfloatArray border, jbyteArray out, int outW, int outH, int ox, int oy, int cw, int ch) {
    jsize inLen = (*env)->GetArrayLength(env, in), outLen = (*env)->GetArrayLength(env, out);
    jfloat quad[8];
    (*env)->GetFloatArrayRegion(env, border, 0, 8, quad);
    l_float32 *vc = quadTransform(quad, ox, oy, cw, ch);
    if (!vc)
        return 0;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    unsigned char *dst = calloc(outLen, 1);
    size_t ySize = (size_t) w * h, outYSize = (size_t) outW * outH;
    int ok = type == 1 ? inLen >= (jsize) ySize * 4 && outLen >= (jsize) outYSize * 4 : inLen >= (jsize) ySize && outLen >= (jsize) outYSize;
    if (type == 0 && ok)
        memset(dst + outYSize, 128, outLen - outYSize);
    for (int y = 0; ok && y < outH; y++)
        for (int x = 0; x < outW; x++) {
            l_float32 fx, fy;
            projectiveXformPt(vc, x, y, &fx, &fy);
            int sx = (int) fx, sy = (int) fy;
            if (fx < 0 || fy < 0 || sx >= w || sy >= h)
                continue;
            if (type == 1) {
                memcpy(dst + 4 * ((size_t) y * outW + x), src + 4 * ((size_t) sy * w + sx), 4);
                continue;
            }
            dst[(size_t) y * outW + x] = src[(size_t) sy * w + sx];
            size_t si = ySize + 2 * ((size_t) (sy >> 1) * ((w + 1) >> 1) + (sx >> 1));
            size_t di = outYSize + 2 * ((size_t) (y >> 1) * ((outW + 1) >> 1) + (x >> 1));
            if (!(x & 1) && !(y & 1) && si + 1 < (size_t) inLen && di + 1 < (size_t) outLen)
                memcpy(dst + di, src + si, 2);
        }
    for (size_t i = 3; type == 1 && ok && i < outYSize * 4; i += 4)
        dst[i] = 255;
    (*env)->SetByteArrayRegion(env, out, 0, outLen, (jbyte *) dst);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    free(dst);
    lept_free(vc);
    return ok;
}

/* ---- text ---- */

/*
 * The background beside the card, painted white: what is dark and joined to the picture's edge,
 * with its blurred rim. A letter near the card's corner is then not read as one with it.
 */
static unsigned char *clearBackground(const unsigned char *rgba, int w, int h) {
    unsigned char *out = malloc((size_t) w * h * 4);
    memcpy(out, rgba, (size_t) w * h * 4);
    PIX *pix = pixFromRGBA(rgba, w, h), *gray = pixConvertRGBToLuminance(pix), *dark = pixThresholdToBinary(gray, 128);
    PIX *edge = pixExtractBorderConnComps(dark, 8), *background = edge ? pixDilateBrick(NULL, edge, 5, 5) : NULL;
    for (int y = 0; background && y < h; y++) {
        l_uint32 *row = pixGetData(background) + y * pixGetWpl(background);
        for (int x = 0; x < w; x++)
            if (GET_DATA_BIT(row, x))
                memset(out + 4 * ((size_t) y * w + x), 255, 3);
    }
    pixDestroy(&pix);
    pixDestroy(&gray);
    pixDestroy(&dark);
    pixDestroy(&edge);
    pixDestroy(&background);
    return out;
}

/*
 * Reads the text lines, character by character with their boxes, with the background beside the
 * card cleared. A character that still touches the picture's edge is a sliver of that background,
 * not text: it is left out.
 */
static int readLines(TessBaseAPI *api, const unsigned char *rgba, int w, int h, Line *lines) {
    int n = 0, len = 0, clen = 0, box[4] = {0};
    unsigned char *cleared = clearBackground(rgba, w, h);
    TessBaseAPISetImage(api, cleared, w, h, 4, 4 * w);
    free(cleared);
    if (TessBaseAPIRecognize(api, NULL) != 0)
        return 0;
    TessResultIterator *it = TessBaseAPIGetIterator(api);
    if (!it)
        return 0;
    TessPageIterator *page = TessResultIteratorGetPageIterator(it);
    do {
        Line *l = &lines[n];
        if (TessPageIteratorIsAtBeginningOf(page, RIL_TEXTLINE)) {
            len = clen = box[2] = box[3] = 0;
            box[0] = w;
            box[1] = h;
        } else if (TessPageIteratorIsAtBeginningOf(page, RIL_WORD) && len > 0 && l->text[len - 1] != ' ')
            l->text[len++] = ' ';
        char *text = TessResultIteratorGetUTF8Text(it, RIL_SYMBOL);
        int left, top, right, bottom;
        if (text && TessPageIteratorBoundingBox(page, RIL_SYMBOL, &left, &top, &right, &bottom) && left > 0 && top > 0 && right < w && bottom < h) {
            box[0] = left < box[0] ? left : box[0];
            box[1] = top < box[1] ? top : box[1];
            box[2] = right > box[2] ? right : box[2];
            box[3] = bottom > box[3] ? bottom : box[3];
            for (const unsigned char *p = (const unsigned char *) text; *p && len < MAX_TEXT - 2; p++) {
                /* dashes read as en or em dash count as hyphens; other non-ASCII is dropped */
                char c = (p[0] == 0xE2 && p[1] == 0x80 && (p[2] == 0x93 || p[2] == 0x94)) ? (p += 2, '-') : (char) *p;
                if (c == '\n' || c == ' ' || (unsigned char) c >= 0x80)
                    continue;
                l->text[len++] = l->compact[clen++] = c;
            }
        }
        TessDeleteText(text);
        if (TessPageIteratorIsAtFinalElement(page, RIL_TEXTLINE, RIL_SYMBOL) && clen > 0) {
            while (len > 0 && l->text[len - 1] == ' ')
                len--;
            l->text[len] = l->compact[clen] = 0;
            l->box[0] = box[0];
            l->box[1] = box[1];
            l->box[2] = box[2] - box[0];
            l->box[3] = box[3] - box[1];
            n++;
        }
    } while (n < MAX_LINES && TessResultIteratorNext(it, RIL_SYMBOL));
    TessResultIteratorDelete(it);
    return n;
}

/* Index of the first line whose compact text holds the pattern (copied to out), or -1. */
static int findShape(Line *lines, int n, const char *pattern, int from, char *out) {
    regex_t re;
    regmatch_t m;
    int found = -1;
    regcomp(&re, pattern, REG_EXTENDED);
    for (int i = from; i < n && found < 0; i++)
        if (regexec(&re, lines[i].compact, 1, &m, 0) == 0) {
            int len = m.rm_eo - m.rm_so;
            memcpy(out, lines[i].compact + m.rm_so, len);
            out[len] = 0;
            found = i;
        }
    regfree(&re);
    return found;
}

static int hasDigit(const char *s) {
    for (; *s; s++)
        if (isdigit((unsigned char) *s))
            return 1;
    return 0;
}

/*
 * Index of the first line from `from` on without digits and with two letters in a row, or -1. out
 * gets the line from its first to its last two letters in a row: stray marks at its ends are left out.
 */
static int findWords(Line *lines, int n, int from, char *out) {
    for (int i = from; i < n; i++) {
        const char *first = NULL, *last = NULL;
        for (const char *p = lines[i].text; p[0] && p[1]; p++)
            if (isalpha((unsigned char) p[0]) && isalpha((unsigned char) p[1])) {
                first = first ? first : p;
                last = p + 2;
            }
        if (first && !hasDigit(lines[i].text)) {
            snprintf(out, MAX_TEXT, "%.*s", (int) (last - first), first);
            return i;
        }
    }
    return -1;
}

static int findDate(Line *lines, int n, char *out) {
    int i = findShape(lines, n, "[0-9]{4}[.,][0-9]{2}[.,][0-9]{2}", 0, out);
    if (i >= 0)
        out[4] = out[7] = '.';
    return i;
}

/* A word of 6 to 12 capital letters and digits with both kinds in it. */
static int findSerial(Line *lines, int n, char *out) {
    for (int i = 0; i < n; i++) {
        char copy[MAX_TEXT];
        strcpy(copy, lines[i].text);
        for (char *save, *tok = strtok_r(copy, " ", &save); tok; tok = strtok_r(NULL, " ", &save)) {
            int len = strlen(tok), digits = 0, letters = 0;
            for (const char *p = tok; *p; p++) {
                digits += isdigit((unsigned char) *p) != 0;
                letters += isupper((unsigned char) *p) != 0;
            }
            if (len >= 6 && len <= 12 && digits && letters && digits + letters == len) {
                strcpy(out, tok);
                return i;
            }
        }
    }
    return -1;
}

/* Check digit of a registration number NNNNNN-NNNNNNN. */
static const char *validRegistrationNumber(const char *num) {
    static const int weight[12] = {2, 3, 4, 5, 6, 7, 8, 9, 2, 3, 4, 5};
    int sum = 0, d[13], k = 0;
    for (const char *p = num; *p && k < 13; p++)
        if (isdigit((unsigned char) *p))
            d[k++] = *p - '0';
    if (k < 13)
        return "false";
    for (int i = 0; i < 12; i++)
        sum += d[i] * weight[i];
    return (11 - sum % 11) % 10 == d[12] ? "true" : "false";
}

static void copyMrzField(char *out, const char *mrz, int from, int len) {
    int k = 0;
    for (int i = from; i < from + len; i++)
        if (mrz[i] != '<')
            out[k++] = mrz[i];
    out[k] = 0;
}

#define MRZ_CHARS "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<"

/* How well a read fits an MRZ line: its length, up to 44; -1 when it is longer or holds any other character. */
static int mrzFit(const char *s) {
    int len = strlen(s);
    return len <= 44 && strspn(s, MRZ_CHARS) == (size_t) len ? len : -1;
}

/*
 * Reads a line that looks like MRZ (30 characters or more with "<<") again, with the MRZ characters
 * only, and keeps that read where it fits the MRZ as well as the first or better.
 */
static void rereadMrz(TessBaseAPI *api, const unsigned char *rgba, int w, int h, Line *l) {
    if (strlen(l->compact) < 30 || !strstr(l->compact, "<<"))
        return;
    TessPageSegMode mode = TessBaseAPIGetPageSegMode(api);
    TessBaseAPISetVariable(api, "tessedit_char_whitelist", MRZ_CHARS);
    TessBaseAPISetPageSegMode(api, PSM_SINGLE_LINE);
    TessBaseAPISetImage(api, rgba, w, h, 4, 4 * w);
    int m = l->box[3] / 2, x = l->box[0] > m ? l->box[0] - m : 0, y = l->box[1] > m ? l->box[1] - m : 0;
    TessBaseAPISetRectangle(api, x, y, l->box[2] + 2 * m < w - x ? l->box[2] + 2 * m : w - x, l->box[3] + 2 * m < h - y ? l->box[3] + 2 * m : h - y);
    char *text = TessBaseAPIGetUTF8Text(api), read[MAX_TEXT];
    int k = 0;
    for (const char *p = text ? text : ""; *p && k < MAX_TEXT - 1; p++)
        if (strchr(MRZ_CHARS, *p))
            read[k++] = *p;
    read[k] = 0;
    if (mrzFit(read) >= mrzFit(l->compact))
        strcpy(l->compact, read);
    TessDeleteText(text);
    TessBaseAPISetVariable(api, "tessedit_char_whitelist", "");
    TessBaseAPISetPageSegMode(api, mode);
}

/* Replaces the look-alikes in the given positions of an MRZ line: letters by digits, or digits by letters. */
static void mendMrz(char *mrz, const char *positions, const char *from, const char *to) {
    for (const char *p = positions; *p; p++) {
        const char *k = strchr(from, mrz[(int) *p]);
        if (k)
            mrz[(int) *p] = to[k - from];
    }
}

/*
 * The two MRZ lines; returns the index of the second or -1. Both hold MRZ characters only: the first
 * starts with P and holds "<<" (after the surname), and is padded to 44 characters with its filler;
 * the second, whose fields are read by their places, is read whole.
 */
static int findMrz(TessBaseAPI *api, const unsigned char *rgba, int w, int h, Line *lines, int n, char *mrz1, char *mrz2) {
    for (int i = 0; i < n; i++)
        rereadMrz(api, rgba, w, h, &lines[i]);
    for (int i = 0; i + 1 < n; i++) {
        const char *a = lines[i].compact, *b = lines[i + 1].compact;
        if (a[0] != 'P' || !strstr(a, "<<") || mrzFit(a) < 0 || mrzFit(b) < 44)
            continue;
        memset(mrz1, '<', 44);
        memcpy(mrz1, a, strlen(a));
        mrz1[44] = 0;
        strcpy(mrz2, b);
        /* the dates and check digits of the second line are digits, the nationality and sex letters */
        mendMrz(mrz2, "\x09\x0d\x0e\x0f\x10\x11\x12\x13\x15\x16\x17\x18\x19\x1a\x1b\x2a\x2b", "OQDIZSB", "0001258");
        mendMrz(mrz2, "\x0a\x0b\x0c\x14", "01258", "OIZSB");
        return i + 1;
    }
    return -1;
}

/* Fills the passport fields from the MRZ; returns the index of the second MRZ line or -1. */
static int readPassport(JNIEnv *env, jobject dInfo, Scanner *s, const unsigned char *rgba, int w, int h, Line *lines, int n, char *name, int *numberRect) {
    char mrz1[48], mrz2[48], value[MAX_TEXT], given[MAX_TEXT];
    int i = findMrz(s->api, rgba, w, h, lines, n, mrz1, mrz2);
    if (i < 0)
        return -1;
    setStringBuffer(env, dInfo, "idMRZ1", mrz1);
    setStringBuffer(env, dInfo, "idMRZ2", mrz2);
    copyMrzField(value, mrz1, 0, 2);
    setString(env, dInfo, "idPassportType", value);
    copyMrzField(value, mrz1, 2, 3);
    setString(env, dInfo, "idRegion", value);
    char *names = mrz1 + 5, *sep = strstr(names, "<<");
    strcpy(given, sep ? sep + 2 : "");
    if (sep)
        *sep = 0;
    for (char *p = given; *p; p++)
        if (*p == '<')
            *p = ' ';
    for (int k = strlen(given); k > 0 && given[k - 1] == ' '; k--)
        given[k - 1] = 0;
    for (char *p = names; *p; p++)
        if (*p == '<')
            *p = ' ';
    setString(env, dInfo, "idSurName", names);
    setString(env, dInfo, "idGivenName", given);
    snprintf(name, MAX_TEXT, "%s %s", names, given);
    copyMrzField(value, mrz2, 0, 9);
    setStringBuffer(env, dInfo, "idPassportNo", value);
    for (int k = 0; k < n && *value; k++)
        if (k != i && k != i - 1 && strstr(lines[k].compact, value))
            memcpy(numberRect, lines[k].box, sizeof(lines[k].box));
    copyMrzField(value, mrz2, 10, 3);
    setString(env, dInfo, "idNation", value);
    copyMrzField(value, mrz2, 13, 6);
    setStringBuffer(env, dInfo, "idBirth", value);
    copyMrzField(value, mrz2, 20, 1);
    setString(env, dInfo, "idSex", value);
    copyMrzField(value, mrz2, 21, 6);
    setString(env, dInfo, "idExpiry", value);
    copyMrzField(value, mrz2, 28, 14);
    setStringBuffer(env, dInfo, "idPersonalNo", value);
    return i;
}

/*
 * Keeps the portrait, the card as scanned and the card with its number boxes blacked out, at the
 * card size of the scanner type (a passport page is narrower).
 */
static void keepImages(Scanner *s, const unsigned char *rgba, int w, int h, int type, int passport, int *const masks[], int nMasks) {
    int cw = type == T_PASSPORT ? PASSPORT_W : CARD_W;
    unsigned char *card = scaleRGBA(rgba, w, h, 0, 0, w, h, cw, CARD_H);
    unsigned char *marked = malloc((size_t) cw * CARD_H * 4);
    memcpy(marked, card, (size_t) cw * CARD_H * 4);
    for (int m = 0; m < nMasks; m++) {
        int x0 = masks[m][0] * cw / w, y0 = masks[m][1] * CARD_H / h;
        int x1 = (masks[m][0] + masks[m][2]) * cw / w, y1 = (masks[m][1] + masks[m][3]) * CARD_H / h;
        for (int y = y0; y < y1 && y < CARD_H; y++)
            for (int x = x0; x < x1 && x < cw; x++)
                memcpy(marked + 4 * ((size_t) y * cw + x), "\0\0\0\377", 4);
    }
    /* the photo sits at the right of a card and at the left of a passport page */
    int ph = CARD_H * 2 / 3, pw = ph * PORTRAIT_W / PORTRAIT_H;
    int px = passport ? cw / 24 : cw - pw - cw / 24;
    unsigned char *photo = scaleRGBA(card, cw, CARD_H, px, (CARD_H - ph) / 2, pw, ph, PORTRAIT_W, PORTRAIT_H);
    unsigned char *images[3] = {photo, marked, card};
    int sizes[3] = {PORTRAIT_W * PORTRAIT_H * 4, cw * CARD_H * 4, cw * CARD_H * 4};
    for (int k = 0; k < 3; k++) {
        free(s->image[k]);
        s->image[k] = images[k];
        s->imageSize[k] = sizes[k];
    }
}

static void forgetImages(Scanner *s) {
    for (int k = 0; k < 3; k++) {
        free(s->image[k]);
        s->image[k] = NULL;
    }
}

/* Fills dInfo for one frame; returns whether the type's key field was read. */
static int readCard(JNIEnv *env, jobject config, jobject dInfo, Scanner *s, int type, Line *lines, int n, const unsigned char *rgba, int w, int h) {
    char num[MAX_TEXT] = "", licence[MAX_TEXT] = "", date[MAX_TEXT] = "", value[MAX_TEXT] = "", name[MAX_TEXT] = "";
    int numberRect[4] = {0}, licenceRect[4] = {0}, dateRect[4] = {0}, passportRect[4] = {0}, mrzRect[4] = {0};
    int complete = 0, idType = 0, passport = 0;

    int iNum = findShape(lines, n, "[0-9]{6}-[0-9]{7}", 0, num);
    int iDate = findDate(lines, n, date);
    findWords(lines, n, 0, name);
    if (iNum >= 0)
        memcpy(numberRect, lines[iNum].box, sizeof(numberRect));
    if (iDate >= 0)
        memcpy(dateRect, lines[iDate].box, sizeof(dateRect));

    switch (type) {
    case T_ID_AUTO:
    case T_PASSPORT:
    case T_ID_ALIEN: {
        int iLicence = type == T_ID_AUTO ? findShape(lines, n, "[0-9]{2}-[0-9]{2}-[0-9]{6}-[0-9]{2}", 0, licence) : -1;
        int iMrz = -1;
        if (iLicence >= 0) {
            idType = ID_DRIVER_LICENSE;
            memcpy(licenceRect, lines[iLicence].box, sizeof(licenceRect));
            if (getBool(env, config, "scanLicenseNumber"))
                setStringBuffer(env, dInfo, "idLicenseNumber", licence);
            if (getBool(env, config, "scanLicenseSerial") && findSerial(lines, n, value) >= 0)
                setStringBuffer(env, dInfo, "idLicenseSerial", value);
            for (int i = 0; i < n && getBool(env, config, "scanLicenseType"); i++) {
                const char *cls = strstr(lines[i].text, "CLASS");
                if (cls) {
                    setString(env, dInfo, "idLicenseType", cls + 5 + strspn(cls + 5, " "));
                    break;
                }
            }
            complete = 1;
        } else if (type != T_ID_ALIEN && (iMrz = readPassport(env, dInfo, s, rgba, w, h, lines, n, name, passportRect)) >= 0) {
            idType = ID_PASSPORT;
            passport = 1;
            memcpy(mrzRect, lines[iMrz].box, sizeof(mrzRect));
            complete = 1;
        } else if (iNum >= 0 && type != T_PASSPORT) {
            idType = ID_RESIDENT;
            complete = 1;
        }
        if (type == T_ID_AUTO)
            setInt(env, dInfo, "idType", idType);
        if (type != T_ID_ALIEN)
            setString(env, dInfo, "idValid", iNum >= 0 ? validRegistrationNumber(num) : "false");
        setStringBuffer(env, dInfo, "idName", name);
        setStringBuffer(env, dInfo, "idNumber", num);
        if (getBool(env, config, "scanIssueDate"))
            setStringBuffer(env, dInfo, "idIssueDate", date);
        if (getBool(env, config, "scanRegion") && iDate >= 0 && findWords(lines, n, iDate + 1, value) >= 0 && !passport)
            setString(env, dInfo, "idRegion", value);
        break;
    }
    case T_ID_ALIEN_BACK: {
        char permission[MAX_LINES][MAX_TEXT], expiry[MAX_LINES][MAX_TEXT], confirmation[MAX_LINES][MAX_TEXT];
        int rows = 0;
        regex_t re;
        regmatch_t m[3];
        regcomp(&re, "([0-9]{4}[.,][0-9]{2}[.,][0-9]{2}).*([0-9]{4}[.,][0-9]{2}[.,][0-9]{2})", REG_EXTENDED);
        for (int i = 0; i < n; i++)
            if (regexec(&re, lines[i].text, 3, m, 0) == 0) {
                snprintf(permission[rows], 11, "%s", lines[i].text + m[1].rm_so);
                snprintf(expiry[rows], 11, "%s", lines[i].text + m[2].rm_so);
                permission[rows][4] = permission[rows][7] = expiry[rows][4] = expiry[rows][7] = '.';
                const char *rest = lines[i].text + m[2].rm_eo;
                snprintf(confirmation[rows++], MAX_TEXT, "%s", rest + strspn(rest, " "));
            }
        regfree(&re);
        if (findSerial(lines, n, value) >= 0)
            setStringBuffer(env, dInfo, "idAlienSerial", value);
        setStringArray(env, dInfo, "idAlienPermissionDate", permission, rows);
        setStringArray(env, dInfo, "idAlienExpiryDate", expiry, rows);
        setStringArray(env, dInfo, "idAlienConfirmation", confirmation, rows);
        complete = rows > 0;
        break;
    }
    case T_GIRO:
        for (int i = 0; i < n && !complete; i++) {
            char copy[MAX_TEXT], groups[4][MAX_TEXT];
            int k = 0, digitsOnly = 1;
            strcpy(copy, lines[i].text);
            for (char *save, *tok = strtok_r(copy, " <", &save); tok; tok = strtok_r(NULL, " <", &save)) {
                digitsOnly &= strspn(tok, "0123456789") == strlen(tok);
                if (k < 4)
                    strcpy(groups[k], tok);
                k++;
            }
            if (digitsOnly && k >= 4) {
                setStringBuffer(env, dInfo, "giro", groups[0]);
                setStringBuffer(env, dInfo, "crn", groups[1]);
                setString(env, dInfo, "amount", groups[2]);
                setString(env, dInfo, "code", groups[3]);
                complete = 1;
            }
        }
        break;
    case T_CREDIT:
        if (findShape(lines, n, "[0-9]{4}-?[0-9]{4}-?[0-9]{4}-?[0-9]{4}|[0-9]{4}-?[0-9]{6}-?[0-9]{5}", 0, value) >= 0) {
            char digits[MAX_TEXT];
            int k = 0;
            for (const char *p = value; *p; p++)
                if (isdigit((unsigned char) *p))
                    digits[k++] = *p;
            digits[k] = 0;
            setStringBuffer(env, dInfo, "cardNumber", digits);
            complete = 1;
        }
        if (findShape(lines, n, "(0[1-9]|1[0-2])/[0-9]{2}", 0, value) >= 0) {
            value[2] = 0;
            setString(env, dInfo, "expiry_month", value);
            setString(env, dInfo, "expiry_year", value + 3);
        }
        setString(env, dInfo, "cardholderName", name);
        break;
    case T_HEALTH_INSURANCE:
        setStringBuffer(env, dInfo, "hiName", name);
        setStringBuffer(env, dInfo, "hiResRegNo", num);
        setString(env, dInfo, "hiDateOfIssue", date);
        complete = iNum >= 0;
        break;
    case T_INCOME: {
        char biz[MAX_LINES][MAX_TEXT];
        int k = 0;
        for (int i = 0; (i = findShape(lines, n, "[0-9]{3}-[0-9]{2}-[0-9]{5}", i, biz[k])) >= 0 && k < MAX_LINES - 1; i++)
            k++;
        jclass c = (*env)->FindClass(env, "java/lang/StringBuffer");
        jobjectArray a = (*env)->NewObjectArray(env, k, c, NULL);
        for (int i = 0; i < k; i++)
            (*env)->SetObjectArrayElement(env, a, i, newStringBuffer(env, biz[i]));
        setObject(env, dInfo, "coiBizRegNo", "[Ljava/lang/StringBuffer;", a);
        setStringBuffer(env, dInfo, "coiName", name);
        setStringBuffer(env, dInfo, "coiResRegNo", num);
        complete = iNum >= 0;
        break;
    }
    }

    setRect(env, dInfo, "mask_rect_id_number_array", numberRect);
    setRect(env, dInfo, "mask_rect_license_number_array", licenceRect);
    setRect(env, dInfo, "rect_id_issue_date_array", dateRect);
    setRect(env, dInfo, "rect_id_overseas_residents_array", NULL);
    setRect(env, dInfo, "mask_rect_kor_personal_num_array", NULL);
    setRect(env, dInfo, "mask_rect_passport_jumin_num_array", NULL);
    setRect(env, dInfo, "mask_rect_passport_num1_array", passportRect);
    setRect(env, dInfo, "mask_rect_passport_num2_array", mrzRect);

    if (complete && (type == T_ID_AUTO || type == T_ID_ALIEN || type == T_ID_ALIEN_BACK || type == T_PASSPORT)) {
        int *const masks[] = {numberRect, licenceRect, passportRect, mrzRect};
        keepImages(s, rgba, w, h, type, passport, masks, 4);
    }
    return complete;
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL FN(GetMajorVersion)(JNIEnv *env, jclass c) { return 1; }
JNIEXPORT jint JNICALL FN(GetMinorVersion)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL FN(GetPatchVersion)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT jstring JNICALL FN(getKey)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, ""); }

/* The closed engine encrypts with its own hidden key; the stand-in has none (see getKey) and encrypts nothing. */
JNIEXPORT jbyteArray JNICALL FN(writeEncryptedBuffer)(JNIEnv *env, jclass c, jbyteArray in) { return NULL; }

static TessBaseAPI *newTesseract(const char *dataPath, const char *lang) {
    char path[4096];
    snprintf(path, sizeof(path), "%s/tessdata", dataPath);
    TessBaseAPI *api = TessBaseAPICreate();
    if (TessBaseAPIInit3(api, path, lang) != 0) {
        TessBaseAPIDelete(api);
        return NULL;
    }
    TessBaseAPISetVariable(api, "user_defined_dpi", "300");
    return api;
}

JNIEXPORT jlong JNICALL FN(Init)(JNIEnv *env, jclass c, jobject scannerClass, jstring dataPath, jobject config) {
    Scanner *s = calloc(1, sizeof(Scanner));
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    s->api = newTesseract(path, "eng");
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    jclass cls = (*env)->FindClass(env, "com/norsania/mi/engine/DetectionInfo");
    jobject dInfo = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (!s->api)
        setErrorCode(env, dInfo, "FAILED_TO_LOAD_DATA");
    setObject(env, config, "dInfo", "Lcom/norsania/mi/engine/DetectionInfo;", dInfo);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL FN(Destroy)(JNIEnv *env, jclass c, jlong handle, jint type) {
    Scanner *s = (Scanner *) (intptr_t) handle;
    if (!s)
        return;
    if (s->api)
        TessBaseAPIDelete(s->api);
    forgetImages(s);
    free(s);
}

JNIEXPORT jint JNICALL FN(resetScanner)(JNIEnv *env, jclass c, jlong handle, jint type) {
    Scanner *s = (Scanner *) (intptr_t) handle;
    if (!s)
        return 0;
    forgetImages(s);
    return 1;
}

JNIEXPORT void JNICALL FN(stopScanTask)(JNIEnv *env, jclass c, jlong handle) {
    Scanner *s = (Scanner *) (intptr_t) handle;
    if (s)
        s->stopped = 1;
}

JNIEXPORT jint JNICALL FN(ScanFrame)(JNIEnv *env, jclass c, jobject config) {
    Scanner *s = (Scanner *) (intptr_t) (*env)->GetLongField(env, config, fieldOf(env, config, "handle", "J"));
    jobject dInfo = getObject(env, config, "dInfo", "Lcom/norsania/mi/engine/DetectionInfo;");
    jobject frame = getObject(env, config, "frameBufferRgb", "Ljava/nio/ByteBuffer;");
    int w = getInt(env, config, "cameraPreviewWidth"), h = getInt(env, config, "cameraPreviewHeight");
    int type = getInt(env, config, "scannerType");
    const unsigned char *rgba = frame ? (*env)->GetDirectBufferAddress(env, frame) : NULL;
    if (!s || !dInfo || !rgba || s->stopped || (*env)->GetDirectBufferCapacity(env, frame) < (jlong) w * h * 4)
        return 0;
    setInt(env, dInfo, "cardScannerType", type);
    setString(env, dInfo, "idValid", "false");

    long colour = 0, shiny = 0, samples = 0;
    for (long i = 0; i < (long) w * h; i += 7, samples++) {
        const unsigned char *p = rgba + 4 * i;
        int hi = p[0] > p[1] ? (p[0] > p[2] ? p[0] : p[2]) : (p[1] > p[2] ? p[1] : p[2]);
        int lo = p[0] < p[1] ? (p[0] < p[2] ? p[0] : p[2]) : (p[1] < p[2] ? p[1] : p[2]);
        colour += hi - lo;
        shiny += lo >= 250;
    }
    setBool(env, dInfo, "isColor", getBool(env, config, "tryColorTest") && colour > 24 * samples);
    setFloat(env, dInfo, "specularRatio", samples ? (float) shiny / samples : 0);
    int onlySsa = getBool(env, config, "onlySsa");
    if (!onlySsa && !s->api)
        return 0;

    Line *lines = calloc(MAX_LINES, sizeof(Line));
    int n = onlySsa ? 0 : readLines(s->api, rgba, w, h, lines);
    int complete = readCard(env, config, dInfo, s, type, lines, n, rgba, w, h);
    free(lines);
    setBool(env, dInfo, "detected", n > 0);
    setBool(env, dInfo, "predicted", complete);
    setBool(env, dInfo, "complete", complete);
    return onlySsa || n > 0;
}

JNIEXPORT jint JNICALL FN(QrCodeScanFrame)(JNIEnv *env, jclass c, jobject config) {
    jobject dInfo = getObject(env, config, "dInfo", "Lcom/norsania/mi/engine/DetectionInfo;");
    jobject frame = getObject(env, config, "frameBuffer", "Ljava/nio/ByteBuffer;");
    int w = getInt(env, config, "cameraPreviewWidth"), h = getInt(env, config, "cameraPreviewHeight");
    unsigned char *y = frame ? (*env)->GetDirectBufferAddress(env, frame) : NULL;
    if (!dInfo || !y || (*env)->GetDirectBufferCapacity(env, frame) < (jlong) w * h)
        return 0;
    setInt(env, dInfo, "cardScannerType", T_BARCODE);
    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 1);
    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, w, h);
    zbar_image_set_data(image, y, (unsigned long) w * h, NULL);
    int found = zbar_scan_image(scanner, image) > 0;
    if (found) {
        const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
        setObject(env, dInfo, "barcode_str", "[B", toByteArray(env, (const unsigned char *) zbar_symbol_get_data(symbol), zbar_symbol_get_data_length(symbol)));
        setInt(env, dInfo, "barcode_type", zbar_symbol_get_type(symbol));
    }
    setBool(env, dInfo, "detected", found);
    setBool(env, dInfo, "predicted", found);
    setBool(env, dInfo, "complete", found);
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return found;
}

JNIEXPORT jint JNICALL FN(getNV21FromJPEG)(JNIEnv *env, jclass c, jbyteArray in, jbyteArray nv21, jbyteArray rgba, jint outW, jint outH) {
    jsize len = (*env)->GetArrayLength(env, in);
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    PIX *pix = pixReadMem((const l_uint8 *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    size_t rgbaSize = (size_t) outW * outH * 4, nv21Size = (size_t) outW * outH + 2 * (size_t) ((outW + 1) >> 1) * ((outH + 1) >> 1);
    if (!pix || (size_t) (*env)->GetArrayLength(env, rgba) < rgbaSize || (size_t) (*env)->GetArrayLength(env, nv21) < nv21Size) {
        pixDestroy(&pix);
        return 0;
    }
    PIX *rgb = pixConvertTo32(pix);
    PIX *scaled = pixScaleToSize(rgb, outW, outH);
    unsigned char *out = malloc(rgbaSize), *yuv = malloc(nv21Size);
    l_uint32 *data = pixGetData(scaled);
    int wpl = pixGetWpl(scaled);
    for (int y = 0; y < outH; y++)
        for (int x = 0; x < outW; x++) {
            l_int32 r, g, b;
            extractRGBValues(data[y * wpl + x], &r, &g, &b);
            unsigned char *p = out + 4 * ((size_t) y * outW + x);
            p[0] = r;
            p[1] = g;
            p[2] = b;
            p[3] = 255;
        }
    rgbToNV21(out, outW, outH, yuv);
    (*env)->SetByteArrayRegion(env, rgba, 0, rgbaSize, (jbyte *) out);
    (*env)->SetByteArrayRegion(env, nv21, 0, nv21Size, (jbyte *) yuv);
    free(out);
    free(yuv);
    pixDestroy(&scaled);
    pixDestroy(&rgb);
    pixDestroy(&pix);
    return 1;
}

/* The card is the region whose rows and columns stand out from the picture's border in Y. */
JNIEXPORT jint JNICALL FN(DetectCard)(JNIEnv *env, jclass c, jbyteArray preview, jint w, jint h, jint pixelFormat, jfloatArray border, jint bundleCnt, jint type, jboolean limitAngle) {
    if (w < 16 || h < 16 || bundleCnt < 1 || (*env)->GetArrayLength(env, preview) < w * h)
        return 0;
    unsigned char *y = (unsigned char *) (*env)->GetByteArrayElements(env, preview, NULL);
    long sum = 0, cnt = 0;
    for (int i = 0; i < w; i++, cnt += 2)
        sum += y[i] + y[(size_t) (h - 1) * w + i];
    for (int j = 0; j < h; j++, cnt += 2)
        sum += y[(size_t) j * w] + y[(size_t) j * w + w - 1];
    int bg = sum / cnt, maxRow = 0, maxCol = 0;
    int *rows = calloc(h, sizeof(int)), *cols = calloc(w, sizeof(int));
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++)
            if (abs(y[(size_t) j * w + i] - bg) > 48) {
                rows[j]++;
                cols[i]++;
            }
    (*env)->ReleaseByteArrayElements(env, preview, (jbyte *) y, JNI_ABORT);
    for (int j = 0; j < h; j++)
        maxRow = rows[j] > maxRow ? rows[j] : maxRow;
    for (int i = 0; i < w; i++)
        maxCol = cols[i] > maxCol ? cols[i] : maxCol;
    int x0 = 0, x1 = w - 1, y0 = 0, y1 = h - 1;
    while (x0 < w && cols[x0] * 4 < maxCol) x0++;
    while (x1 > x0 && cols[x1] * 4 < maxCol) x1--;
    while (y0 < h && rows[y0] * 4 < maxRow) y0++;
    while (y1 > y0 && rows[y1] * 4 < maxRow) y1--;
    free(rows);
    free(cols);
    if (maxRow < 8 || maxCol < 8 || (long) (x1 - x0) * (y1 - y0) * 100 < (long) w * h)
        return 0;
    jfloat quad[8] = {x0, y0, x1, y0, x1, y1, x0, y1};
    (*env)->SetFloatArrayRegion(env, border, 0, 8, quad);
    return 1;
}

JNIEXPORT jint JNICALL FN(GetCardImage)(JNIEnv *env, jclass c, jbyteArray preview, jint w, jint h, jint type, jfloatArray border, jbyteArray out, jint outW, jint outH) {
    return warp(env, preview, w, h, type, border, out, outW, outH, 0, 0, outW, outH);
}

JNIEXPORT jint JNICALL FN(GetFrameImage)(JNIEnv *env, jclass c, jbyteArray preview, jint w, jint h, jint pixelFormat, jfloatArray border, jbyteArray out, jint cardW, jint cardH, jint frameW, jint frameH) {
    /* the card is placed where CardScanTaskManager.imageMasking expects a card of 960x604 */
    return warp(env, preview, w, h, 1, border, out, frameW, frameH, (frameW - CARD_W) / 2, (frameH - CARD_H) / 2, cardW, cardH);
}

static jint rotate180(JNIEnv *env, jbyteArray in, jbyteArray out, int w, int h, int angle, int rgba) {
    size_t ySize = (size_t) w * h, size = rgba ? ySize * 4 : ySize + 2 * (size_t) ((w + 1) >> 1) * ((h + 1) >> 1);
    if (angle != 180 || (size_t) (*env)->GetArrayLength(env, in) < size || (size_t) (*env)->GetArrayLength(env, out) < size)
        return 0;
    unsigned char *src = malloc(size), *dst = malloc(size);
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) src);
    if (rgba) {
        for (size_t i = 0; i < ySize; i++)
            memcpy(dst + 4 * i, src + 4 * (ySize - 1 - i), 4);
    } else {
        size_t pairs = (size - ySize) / 2;
        for (size_t i = 0; i < ySize; i++)
            dst[i] = src[ySize - 1 - i];
        for (size_t i = 0; i < pairs; i++)
            memcpy(dst + ySize + 2 * i, src + ySize + 2 * (pairs - 1 - i), 2);
    }
    (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) dst);
    free(src);
    free(dst);
    return 1;
}

JNIEXPORT jint JNICALL FN(rotateNV21Buffer)(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out, jint w, jint h, jint angle) {
    return rotate180(env, in, out, w, h, angle, 0);
}

JNIEXPORT jint JNICALL FN(rotateRgbBuffer)(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out, jint w, jint h, jint angle) {
    return rotate180(env, in, out, w, h, angle, 1);
}

static jbyteArray keptImage(jlong handle, JNIEnv *env, int k) {
    Scanner *s = (Scanner *) (intptr_t) handle;
    return s ? toByteArray(env, s->image[k], s->imageSize[k]) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(getDetectedPhotoImage)(JNIEnv *env, jclass c, jlong handle) { return keptImage(handle, env, 0); }
JNIEXPORT jbyteArray JNICALL FN(getDetectedCardImage)(JNIEnv *env, jclass c, jlong handle) { return keptImage(handle, env, 1); }
JNIEXPORT jbyteArray JNICALL FN(getDetectedOrgCardImage)(JNIEnv *env, jclass c, jlong handle) { return keptImage(handle, env, 2); }

JNIEXPORT jbyteArray JNICALL FN(writeRGBABufferToJpgBuffer)(JNIEnv *env, jclass c, jbyteArray in, jint w, jint h, jint quality) {
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, in) < w * h * 4)
        return NULL;
    jbyte *rgba = (*env)->GetByteArrayElements(env, in, NULL);
    PIX *pix = pixFromRGBA((const unsigned char *) rgba, w, h);
    (*env)->ReleaseByteArrayElements(env, in, rgba, JNI_ABORT);
    l_uint8 *data = NULL;
    size_t size = 0;
    jbyteArray out = pixWriteMemJpeg(&data, &size, pix, quality, 0) == 0 ? toByteArray(env, data, size) : NULL;
    lept_free(data);
    pixDestroy(&pix);
    return out;
}

JNIEXPORT jobjectArray JNICALL FN(AnyDocOCR)(JNIEnv *env, jclass c, jbyteArray in, jint w, jint h, jstring dataPath, jstring lang, jintArray rois) {
    if ((*env)->GetArrayLength(env, in) < w * h * 4)
        return NULL;
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *language = lang ? (*env)->GetStringUTFChars(env, lang, NULL) : NULL;
    TessBaseAPI *api = newTesseract(path, language ? language : "eng");
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    if (language)
        (*env)->ReleaseStringUTFChars(env, lang, language);
    if (!api)
        return NULL;
    int nRoi = rois ? (*env)->GetArrayLength(env, rois) / 4 : 0;
    jint *r = nRoi ? (*env)->GetIntArrayElements(env, rois, NULL) : NULL;
    jbyte *rgba = (*env)->GetByteArrayElements(env, in, NULL);
    TessBaseAPISetImage(api, (const unsigned char *) rgba, w, h, 4, 4 * w);
    jobjectArray out = (*env)->NewObjectArray(env, nRoi ? nRoi : 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < (nRoi ? nRoi : 1); i++) {
        if (nRoi)
            TessBaseAPISetRectangle(api, r[4 * i], r[4 * i + 1], r[4 * i + 2], r[4 * i + 3]);
        char *text = TessBaseAPIGetUTF8Text(api);
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, text ? text : ""));
        TessDeleteText(text);
    }
    (*env)->ReleaseByteArrayElements(env, in, rgba, JNI_ABORT);
    if (r)
        (*env)->ReleaseIntArrayElements(env, rois, r, JNI_ABORT);
    TessBaseAPIDelete(api);
    return out;
}
