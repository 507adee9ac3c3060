/*
 * Stand-in for the native slideshow engine libSlideshowCreator, which can't be had here. It
 * writes the recipe file that the app's other parts read: a music element, one photo element per
 * photo placed, a pattern per slide (timing@show in ms, then the resource shown) and the
 * last_image_index_block elements, ascending in time. Each photo is shown for SLIDE_MS.
 */
#include <stdio.h>
#include "SlideshowCreator.h"

#define SLIDE_MS 3000L
#define DEFAULT_MUSIC_MS 20000L

static void put_escaped(FILE *out, const char *s)
{
    for (; s != NULL && *s != '\0'; s++) {
        switch (*s) {
        case '&': fputs("&amp;", out); break;
        case '<': fputs("&lt;", out); break;
        case '"': fputs("&quot;", out); break;
        default: fputc(*s, out); break;
        }
    }
}

int ssc_write_recipe(const char *path, int theme, const char *music, long duration_ms,
                     const char **urls, int count, int *last_index)
{
    FILE *out;
    long placed, i;

    if (path == NULL || count <= 0) {
        return -1;
    }
    if (duration_ms <= 0) {
        duration_ms = DEFAULT_MUSIC_MS;
    }
    placed = duration_ms / SLIDE_MS;
    if (placed < 1) {
        placed = 1;
    }
    if (placed > count) {
        placed = count;
    }
    out = fopen(path, "w");
    if (out == NULL) {
        return -1;
    }
    fprintf(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<recipe theme=\"%d\" duration=\"%ld\">\n",
            theme, duration_ms);
    fputs("  <music url=\"", out);
    put_escaped(out, music);
    fprintf(out, "\" duration=\"%ld\"/>\n", duration_ms);
    for (i = 0; i < placed; i++) {
        fprintf(out, "  <photo id=\"%ld\" url_l=\"", i);
        put_escaped(out, urls[i]);
        fputs("\"/>\n", out);
    }
    for (i = 0; i < placed; i++) {
        fprintf(out, "  <pattern><timing show=\"%ld\"/><resource refId=\"%ld\"/></pattern>\n",
                i * SLIDE_MS, i);
    }
    for (i = 0; i < placed; i++) {
        fprintf(out, "  <last_image_index_block time=\"%ld\" index=\"%ld\"/>\n", i * SLIDE_MS, i);
    }
    fputs("</recipe>\n", out);
    if (fclose(out) != 0) {
        return -1;
    }
    *last_index = (int) placed - 1;
    return 0;
}
