/*
 * Stand-in for the native BelvoTro engine (libdata_morph_jni), which can't be had here; written
 * from its callers in Native.java, NativeJson.java and NativeTransformResultPayload.java. It runs
 * no script language: it reads the request JSON that NativeJson writes, takes the MIME type of
 * the header's "output <mime>" line, and returns the document that the script body names
 * (payload, attributes, headers or a variable). Privileges and resources are read past.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The stand-in keeps no state and no cache; the struct only gives each engine its own handle. */
typedef struct {
    char reserved;
} Engine;

typedef struct {
    char *p;
    int bad;
} Json;

static void skip_space(Json *j) {
    while (*j->p == ' ' || *j->p == '\t' || *j->p == '\r' || *j->p == '\n') {
        j->p++;
    }
}

/* Decodes a JSON string in place into modified UTF-8, the form NewStringUTF takes. */
static char *read_string(Json *j) {
    skip_space(j);
    if (*j->p != '"') {
        j->bad = 1;
        return NULL;
    }
    char *start = j->p + 1, *r = start, *w = start;
    while (*r != '"') {
        char c = *r++;
        if (c == '\0') {
            j->bad = 1;
            return NULL;
        }
        if (c != '\\') {
            *w++ = c;
            continue;
        }
        switch (c = *r++) {
        case 'b': *w++ = '\b'; break;
        case 'f': *w++ = '\f'; break;
        case 'n': *w++ = '\n'; break;
        case 'r': *w++ = '\r'; break;
        case 't': *w++ = '\t'; break;
        case '"': case '\\': case '/': *w++ = c; break;
        case 'u': {
            char hex[5] = {0}, *end;
            strncpy(hex, r, 4);
            unsigned long u = strtoul(hex, &end, 16);
            if (end != hex + 4) {
                j->bad = 1;
                return NULL;
            }
            r += 4;
            if (u == 0) {
                *w++ = (char) 0xC0;
                *w++ = (char) 0x80;
            } else if (u < 0x80) {
                *w++ = (char) u;
            } else if (u < 0x800) {
                *w++ = (char) (0xC0 | u >> 6);
                *w++ = (char) (0x80 | (u & 0x3F));
            } else {
                *w++ = (char) (0xE0 | u >> 12);
                *w++ = (char) (0x80 | (u >> 6 & 0x3F));
                *w++ = (char) (0x80 | (u & 0x3F));
            }
            break;
        }
        default:
            j->bad = 1;
            return NULL;
        }
    }
    *w = '\0';
    j->p = r + 1;
    return start;
}

/* Skips one value of any kind without changing it. */
static void skip_value(Json *j) {
    int depth = 0;
    skip_space(j);
    do {
        char c = *j->p;
        if (c == '\0') {
            j->bad = 1;
            return;
        }
        if (c == '"') {
            for (j->p++; *j->p != '"'; j->p++) {
                if (*j->p == '\\' && j->p[1] != '\0') {
                    j->p++;
                }
                if (*j->p == '\0') {
                    j->bad = 1;
                    return;
                }
            }
        } else if (c == '{' || c == '[') {
            depth++;
        } else if (c == '}' || c == ']') {
            depth--;
        } else if (depth == 0) {
            while (*j->p != '\0' && strchr(",}] \t\r\n", *j->p) == NULL) {
                j->p++;
            }
            return;
        }
        j->p++;
    } while (depth > 0);
}

/* Steps into an object or array: 1 when the next character opens one. */
static int enter(Json *j, char open) {
    skip_space(j);
    if (*j->p != open) {
        j->bad = 1;
        return 0;
    }
    j->p++;
    return 1;
}

/* 1 while the object or array has another member, 0 at its end or on malformed text. */
static int has_next(Json *j, char close) {
    skip_space(j);
    if (*j->p == ',') {
        j->p++;
        skip_space(j);
    }
    if (*j->p == close) {
        j->p++;
        return 0;
    }
    if (*j->p == '\0') {
        j->bad = 1;
    }
    return !j->bad;
}

static char *next_key(Json *j) {
    if (!has_next(j, '}')) {
        return NULL;
    }
    char *key = read_string(j);
    skip_space(j);
    if (key == NULL || *j->p != ':') {
        j->bad = 1;
        return NULL;
    }
    j->p++;
    return key;
}

/* Where a document object starts, or NULL for a JSON null. */
static char *document_at(Json *j) {
    skip_space(j);
    char *start = strncmp(j->p, "null", 4) == 0 ? NULL : j->p;
    skip_value(j);
    return start;
}

static long base64_decode(char *text) {
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    long length = 0;
    unsigned bits = 0;
    int count = 0;
    for (char *r = text; *r != '\0' && *r != '='; r++) {
        const char *at = strchr(alphabet, *r);
        if (at == NULL) {
            return -1;
        }
        bits = bits << 6 | (unsigned) (at - alphabet);
        count += 6;
        if (count >= 8) {
            count -= 8;
            text[length++] = (char) (bits >> count);
        }
    }
    return length;
}

static void trim(char **start, char **end) {
    while (*start < *end && (unsigned char) **start <= ' ') {
        (*start)++;
    }
    while (*end > *start && (unsigned char) (*end)[-1] <= ' ') {
        (*end)--;
    }
}

static jobject throw_argument(JNIEnv *env, const char *message, const char *name) {
    char text[300];
    snprintf(text, sizeof text, "%s%.200s", message, name);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), text);
    return NULL;
}

/* Builds the NativeTransformResultPayload of the document object at j->p. */
static jobject result_of(JNIEnv *env, Json *j, const char *output_mime) {
    char *mime = NULL, *properties = NULL, *content = NULL, *key;
    enter(j, '{');
    while ((key = next_key(j)) != NULL) {
        if (strcmp(key, "mimeType") == 0) {
            mime = read_string(j);
        } else if (strcmp(key, "contentBase64") == 0) {
            content = read_string(j);
        } else {
            if (strcmp(key, "properties") == 0) {
                properties = j->p;
            }
            skip_value(j);
        }
    }
    long length = content == NULL ? -1 : base64_decode(content);
    if (j->bad || mime == NULL || properties == NULL || length < 0) {
        return throw_argument(env, "Malformed document in request JSON", "");
    }

    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, map_class, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    j->p = properties;
    enter(j, '{');
    while ((key = next_key(j)) != NULL) {
        char *value = read_string(j);
        if (value == NULL) {
            return throw_argument(env, "Malformed properties in request JSON", "");
        }
        (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
        if ((*env)->ExceptionCheck(env)) {
            return NULL;
        }
    }

    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) content);
    jclass payload_class = (*env)->FindClass(env, "com/belvotro/NativeTransformResultPayload");
    jmethodID init = (*env)->GetMethodID(env, payload_class, "<init>", "(Ljava/lang/String;Ljava/util/Map;[B)V");
    return (*env)->NewObject(env, payload_class, init,
                             (*env)->NewStringUTF(env, output_mime != NULL ? output_mime : mime), map, bytes);
}

static jobject transform(JNIEnv *env, char *json) {
    Json j = {json, 0};
    char *script = NULL, *payload = NULL, *attributes = NULL, *headers = NULL, *variables = NULL, *key;
    enter(&j, '{');
    while ((key = next_key(&j)) != NULL) {
        if (strcmp(key, "script") == 0) {
            script = read_string(&j);
        } else if (strcmp(key, "payload") == 0) {
            payload = document_at(&j);
        } else if (strcmp(key, "attributes") == 0) {
            attributes = document_at(&j);
        } else if (strcmp(key, "headers") == 0) {
            headers = document_at(&j);
        } else {
            if (strcmp(key, "variables") == 0) {
                variables = j.p;
            }
            skip_value(&j);
        }
    }
    if (j.bad || script == NULL || variables == NULL) {
        return throw_argument(env, "Malformed request JSON", "");
    }

    /* The header is every line before the first that trims to "---"; the body follows it. */
    char *body = script, *output = NULL, *output_end = NULL;
    for (char *line = script; *line != '\0';) {
        char *start = line, *end = line + strcspn(line, "\r\n");
        line = end + (end[0] == '\r' && end[1] == '\n' ? 2 : end[0] != '\0');
        trim(&start, &end);
        if (end - start == 3 && strncmp(start, "---", 3) == 0) {
            body = line;
            break;
        }
        if (output == NULL && end - start > 7 && strncmp(start, "output ", 7) == 0) {
            output = start + 7;
            output_end = end;
        }
    }
    if (body == script) {
        output = NULL;
    } else if (output != NULL) {
        trim(&output, &output_end);
        *output_end = '\0';
    }
    char *body_end = body + strlen(body);
    trim(&body, &body_end);
    *body_end = '\0';

    char *chosen = NULL;
    if (strcmp(body, "payload") == 0) {
        chosen = payload;
    } else if (strcmp(body, "attributes") == 0) {
        chosen = attributes;
    } else if (strcmp(body, "headers") == 0) {
        chosen = headers;
    } else {
        j.p = variables;
        enter(&j, '[');
        while (has_next(&j, ']') && enter(&j, '{')) {
            char *name = NULL, *value = NULL;
            while ((key = next_key(&j)) != NULL) {
                if (strcmp(key, "name") == 0) {
                    name = read_string(&j);
                } else if (strcmp(key, "value") == 0) {
                    value = document_at(&j);
                } else {
                    skip_value(&j);
                }
            }
            if (name != NULL && strcmp(name, body) == 0) {
                chosen = value;
            }
        }
    }
    if (chosen == NULL) {
        return throw_argument(env, "No document in the request for the script body: ", body);
    }
    j.p = chosen;
    return result_of(env, &j, output);
}

JNIEXPORT jlong JNICALL Java_com_belvotro_Native_createEngine(JNIEnv *env, jclass type) {
    return (jlong) (intptr_t) calloc(1, sizeof(Engine));
}

JNIEXPORT void JNICALL Java_com_belvotro_Native_destroyEngine(JNIEnv *env, jclass type, jlong handle) {
    free((Engine *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_belvotro_Native_clearCache(JNIEnv *env, jclass type, jlong handle) {
}

JNIEXPORT jstring JNICALL Java_com_belvotro_Native_nativeVersion(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "0.1.0-stand-in (stubs/native/data_morph_jni.c, no script engine)");
}

JNIEXPORT jobject JNICALL Java_com_belvotro_Native_transformRequest(JNIEnv *env, jclass type, jlong handle,
                                                                  jstring request_json) {
    if (request_json == NULL) {
        return throw_argument(env, "Request JSON is null", "");
    }
    const char *utf = (*env)->GetStringUTFChars(env, request_json, NULL);
    if (utf == NULL) {
        return NULL;
    }
    char *json = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, request_json, utf);
    jobject result = json == NULL ? NULL : transform(env, json);
    free(json);
    return result;
}
