// Stand-in for the app's native PDF library (custpdfium), built on Debian's poppler-cpp.
// Implements the static natives of pl.melterel.template.NativeMethods; handles are
// poppler::document* / poppler::page* cast to jlong (0 = none).
#include <jni.h>
#include <mutex>
#include <vector>
#include <algorithm>
#include <poppler-document.h>
#include <poppler-page.h>
#include <poppler-page-renderer.h>
#include <poppler-image.h>

#define FN(name) JNICALL Java_pl_melterel_template_NativeMethods_##name

static std::mutex lock; // poppler objects are shared by the app's render and search threads

static poppler::document *doc(jlong h) { return reinterpret_cast<poppler::document *>(h); }

extern "C" {

JNIEXPORT void FN(initLibrary)(JNIEnv *, jclass) {}
JNIEXPORT void FN(destroyLibrary)(JNIEnv *, jclass) {}

JNIEXPORT jlong FN(loadDocument)(JNIEnv *env, jclass, jstring path, jstring password) {
    std::lock_guard<std::mutex> g(lock);
    const char *p = env->GetStringUTFChars(path, nullptr);
    std::string pw;
    if (password) {
        const char *s = env->GetStringUTFChars(password, nullptr);
        pw = s;
        env->ReleaseStringUTFChars(password, s);
    }
    poppler::document *d = poppler::document::load_from_file(p, pw, pw);
    env->ReleaseStringUTFChars(path, p);
    if (d && d->is_locked()) { delete d; d = nullptr; }
    return reinterpret_cast<jlong>(d);
}

JNIEXPORT void FN(closeDocument)(JNIEnv *, jclass, jlong h) {
    std::lock_guard<std::mutex> g(lock);
    delete doc(h);
}

JNIEXPORT jint FN(getPageCount)(JNIEnv *, jclass, jlong h) {
    std::lock_guard<std::mutex> g(lock);
    return h ? doc(h)->pages() : 0;
}

JNIEXPORT void FN(getPageSizeByIndex)(JNIEnv *env, jclass, jlong h, jint pageNo, jdoubleArray result) {
    std::lock_guard<std::mutex> g(lock);
    jdouble size[2] = {0, 0};
    poppler::page *pg = h ? doc(h)->create_page(pageNo) : nullptr;
    if (pg) {
        poppler::rectf r = pg->page_rect();
        bool turned = pg->orientation() == poppler::page::landscape || pg->orientation() == poppler::page::seascape;
        size[0] = turned ? r.height() : r.width();
        size[1] = turned ? r.width() : r.height();
        delete pg;
    }
    env->SetDoubleArrayRegion(result, 0, 2, size);
}

JNIEXPORT jlong FN(loadPage)(JNIEnv *, jclass, jlong h, jint pageNo) {
    std::lock_guard<std::mutex> g(lock);
    return h ? reinterpret_cast<jlong>(doc(h)->create_page(pageNo)) : 0;
}

JNIEXPORT void FN(closePage)(JNIEnv *, jclass, jlong h) {
    std::lock_guard<std::mutex> g(lock);
    delete reinterpret_cast<poppler::page *>(h);
}

// Draws the page scaled to srcSizeX x srcSizeY with its top-left at (startX, startY) into a
// bmpWidth x bmpHeight picture of 0xAARRGGBB ints on white paper.
JNIEXPORT void FN(renderPage)(JNIEnv *env, jclass, jlong h, jint bmpWidth, jint bmpHeight, jintArray pixArray,
        jint startX, jint startY, jint srcSizeX, jint srcSizeY, jint, jint) {
    std::lock_guard<std::mutex> g(lock);
    poppler::page *pg = reinterpret_cast<poppler::page *>(h);
    if (!pg || bmpWidth <= 0 || bmpHeight <= 0) return;
    std::vector<jint> out((size_t)bmpWidth * bmpHeight, (jint)0xFFFFFFFF);
    // Visible part of the placed page, in bitmap coordinates.
    int x0 = std::max(0, startX), y0 = std::max(0, startY);
    int x1 = std::min(bmpWidth, startX + srcSizeX), y1 = std::min(bmpHeight, startY + srcSizeY);
    if (x1 > x0 && y1 > y0) {
        poppler::rectf r = pg->page_rect();
        bool turned = pg->orientation() == poppler::page::landscape || pg->orientation() == poppler::page::seascape;
        double wPt = turned ? r.height() : r.width(), hPt = turned ? r.width() : r.height();
        poppler::page_renderer rd;
        rd.set_render_hints(poppler::page_renderer::antialiasing | poppler::page_renderer::text_antialiasing);
        rd.set_image_format(poppler::image::format_argb32);
        rd.set_paper_color(0xFFFFFFFF);
        poppler::image img = rd.render_page(pg, 72.0 * srcSizeX / wPt, 72.0 * srcSizeY / hPt,
                x0 - startX, y0 - startY, x1 - x0, y1 - y0);
        if (img.is_valid()) {
            // argb32 rows hold native-endian 32-bit 0xAARRGGBB words, bytes_per_row apart.
            int w = std::min(img.width(), x1 - x0), ht = std::min(img.height(), y1 - y0);
            for (int y = 0; y < ht; y++) {
                const unsigned int *row = reinterpret_cast<const unsigned int *>(img.const_data() + (size_t)y * img.bytes_per_row());
                jint *dst = &out[(size_t)(y0 + y) * bmpWidth + x0];
                for (int x = 0; x < w; x++) dst[x] = (jint)(row[x] | 0xFF000000u);
            }
        }
    }
    jsize n = std::min<jsize>(env->GetArrayLength(pixArray), (jsize)out.size());
    env->SetIntArrayRegion(pixArray, 0, n, out.data());
}

// Returns those of the given pages whose text contains the given text, ignoring case, in the given order.
JNIEXPORT jintArray FN(findText)(JNIEnv *env, jclass, jlong h, jstring text, jintArray pages) {
    std::lock_guard<std::mutex> g(lock);
    jsize len = env->GetStringLength(text);
    poppler::ustring needle(len, 0);
    env->GetStringRegion(text, 0, len, reinterpret_cast<jchar *>(&needle[0]));
    jsize n = pages ? env->GetArrayLength(pages) : 0;
    std::vector<jint> in(n), found;
    if (n) env->GetIntArrayRegion(pages, 0, n, in.data());
    for (jint i : in) {
        poppler::page *pg = (h && len) ? doc(h)->create_page(i) : nullptr;
        if (!pg) continue;
        poppler::rectf r;
        if (pg->search(needle, r, poppler::page::search_from_top, poppler::case_insensitive)) found.push_back(i);
        delete pg;
    }
    jintArray res = env->NewIntArray((jsize)found.size());
    env->SetIntArrayRegion(res, 0, (jsize)found.size(), found.data());
    return res;
}

}
