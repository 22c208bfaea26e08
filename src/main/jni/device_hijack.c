/*
 * Native part of the key hijack service: checkKCMapFile tells whether a file reads as an Android key character
 * map (.kcm): comments, one "type" line, "map key" lines and "key NAME { property: behavior }" blocks.
 */
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>

static const char *TYPES[] = {"NUMERIC", "PREDICTIVE", "ALPHA", "FULL", "SPECIAL_FUNCTION", "OVERLAY", NULL};
static const char *PROPERTIES[] = {"label", "number", "base", "shift", "lshift", "rshift", "alt", "lalt", "ralt",
        "ctrl", "lctrl", "rctrl", "meta", "lmeta", "rmeta", "sym", "fn", "capslock", "numlock", "scrolllock", NULL};

static const char *skip_space(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    return p;
}

/* Reads a word of letters, digits and '_' into out; returns its length. */
static size_t read_word(const char **p, char *out, size_t size) {
    size_t n = 0;
    *p = skip_space(*p);
    while ((**p >= 'A' && **p <= 'Z') || (**p >= 'a' && **p <= 'z') || (**p >= '0' && **p <= '9') || **p == '_') {
        if (n + 1 < size) out[n++] = **p;
        (*p)++;
    }
    out[n] = 0;
    return n;
}

static int is_one_of(const char *word, const char **list) {
    for (; *list; list++) {
        if (strcmp(word, *list) == 0) return 1;
    }
    return 0;
}

static int at_end(const char *p) {
    p = skip_space(p);
    return *p == 0 || *p == '#';
}

/* A character literal: 'c', an escape such as '\n' or '\u00e0', or one UTF-8 character. */
static int read_literal(const char **p) {
    const char *s = *p + 1;
    if (*s == '\\') {
        s++;
        if (*s == 'u') {
            int i;
            for (i = 1; i <= 4; i++) {
                if (!strchr("0123456789abcdefABCDEF", s[i]) || s[i] == 0) return 0;
            }
            s += 5;
        } else if (*s && strchr("ntr0\\'\"", *s)) {
            s++;
        } else {
            return 0;
        }
    } else if ((unsigned char) *s >= 0x80) {
        s++;
        while (((unsigned char) *s & 0xc0) == 0x80) s++;
    } else if (*s >= ' ' && *s != '\'') {
        s++;
    } else {
        return 0;
    }
    if (*s != '\'') return 0;
    *p = s + 1;
    return 1;
}

/* "property[, property]: behavior", a property being modifiers joined by '+'. */
static int check_property_line(const char *p) {
    char word[64];
    int behaviors = 0;
    for (;;) {
        if (!read_word(&p, word, sizeof(word)) || !is_one_of(word, PROPERTIES)) return 0;
        p = skip_space(p);
        if (*p == ':') break;
        if (*p != ',' && *p != '+') return 0;
        p++;
    }
    p++;
    while (!at_end(p)) {
        p = skip_space(p);
        if (*p == '\'') {
            if (!read_literal(&p)) return 0;
        } else if (read_word(&p, word, sizeof(word))) {
            if (strcmp(word, "fallback") == 0 || strcmp(word, "replace") == 0) {
                if (!read_word(&p, word, sizeof(word))) return 0;
            } else if (strcmp(word, "none") != 0) {
                return 0;
            }
        } else {
            return 0;
        }
        behaviors++;
    }
    return behaviors > 0;
}

/* Returns 0 for a valid key character map, -EINVAL for another file. */
static int check_kcm(FILE *file) {
    char line[1024], word[64];
    int types = 0, in_key = 0;
    while (fgets(line, sizeof(line), file)) {
        const char *p = skip_space(line);
        if (at_end(p)) continue;
        if (in_key) {
            if (*p == '}') {
                in_key = 0;
                if (!at_end(p + 1)) return -EINVAL;
            } else if (!check_property_line(p)) {
                return -EINVAL;
            }
            continue;
        }
        read_word(&p, word, sizeof(word));
        if (strcmp(word, "type") == 0) {
            if (types++ || !read_word(&p, word, sizeof(word)) || !is_one_of(word, TYPES) || !at_end(p)) {
                return -EINVAL;
            }
        } else if (strcmp(word, "map") == 0) {
            if (!read_word(&p, word, sizeof(word)) || strcmp(word, "key") != 0) return -EINVAL;
            if (!read_word(&p, word, sizeof(word))) return -EINVAL;
            if (strcmp(word, "usage") == 0 && !read_word(&p, word, sizeof(word))) return -EINVAL;
            if (!read_word(&p, word, sizeof(word)) || !at_end(p)) return -EINVAL;
        } else if (strcmp(word, "key") == 0) {
            if (!read_word(&p, word, sizeof(word))) return -EINVAL;
            p = skip_space(p);
            if (*p != '{' || !at_end(p + 1)) return -EINVAL;
            in_key = 1;
        } else {
            return -EINVAL;
        }
    }
    return types == 1 && !in_key ? 0 : -EINVAL;
}

JNIEXPORT jint JNICALL Java_device_hijack_HiJackService_checkKCMapFile(JNIEnv *env, jobject thiz, jstring path) {
    const char *name;
    FILE *file;
    int result;
    if (path == NULL) return -EINVAL;
    name = (*env)->GetStringUTFChars(env, path, NULL);
    file = fopen(name, "r");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) return -ENOENT;
    result = check_kcm(file);
    fclose(file);
    return result;
}
