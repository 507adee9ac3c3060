/* Stand-in engine libSlideshowCreator: see SlideshowCreator.c. */
#ifndef SLIDESHOW_CREATOR_H
#define SLIDESHOW_CREATOR_H

/* Writes the recipe at path; 0 and the index of the last photo placed, or -1. */
int ssc_write_recipe(const char *path, int theme, const char *music, long duration_ms,
                     const char **urls, int count, int *last_index);

#endif
