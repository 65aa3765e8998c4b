/*
 * Stand-in for the Windows APIs that the library calls, for running it on Linux: not Windows code.
 * Built as libkernel32.so, with libAdvapi32.so and libCrypt32.so as links to the same file, so that
 * the last error is one. Credential Manager: an in-memory store of credentials keyed by target name.
 * DPAPI: data is scrambled with a key stream drawn from the entropy and tagged with it, so that it
 * holds no clear text and unprotects only with the same entropy. It is no encryption.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

typedef struct { uint32_t low, high; } FILETIME;
typedef struct {
  uint32_t Flags, Type;
  wchar_t *TargetName, *Comment;
  FILETIME LastWritten;
  uint32_t CredentialBlobSize;
  uint8_t *CredentialBlob;
  uint32_t Persist, AttributeCount;
  void *Attributes;
  wchar_t *TargetAlias, *UserName;
} CREDENTIALW;
typedef struct { uint32_t cbData; uint8_t *pbData; } DATA_BLOB;
typedef struct Entry { CREDENTIALW *cred; struct Entry *next; } Entry;

enum { ERROR_INVALID_DATA = 13, ERROR_NOT_FOUND = 1168 };

static __thread uint32_t last_error;
static Entry *store;

uint32_t GetLastError(void) { return last_error; }

void *LocalFree(void *mem) {
  free(mem);
  return NULL;
}

uint32_t FormatMessageW(uint32_t flags, void *source, uint32_t id, uint32_t lang, wchar_t **buffer,
                        uint32_t size, void *args) {
  const wchar_t *text = id == ERROR_NOT_FOUND ? L"Element not found."
                        : id == ERROR_INVALID_DATA ? L"The data is invalid." : L"Unknown error.";
  *buffer = wcsdup(text);
  return wcslen(text);
}

static wchar_t *dup(const wchar_t *s) { return s ? wcsdup(s) : NULL; }

static CREDENTIALW *copy(const CREDENTIALW *c) {
  CREDENTIALW *r = calloc(1, sizeof *r);
  *r = *c;
  r->TargetName = dup(c->TargetName);
  r->Comment = dup(c->Comment);
  r->UserName = dup(c->UserName);
  r->TargetAlias = NULL;
  r->AttributeCount = 0;
  r->Attributes = NULL;
  r->CredentialBlob = malloc(c->CredentialBlobSize + 1);
  memcpy(r->CredentialBlob, c->CredentialBlob, c->CredentialBlobSize);
  return r;
}

void CredFree(void *p) {
  CREDENTIALW *c = p;
  free(c->TargetName);
  free(c->Comment);
  free(c->UserName);
  free(c->CredentialBlob);
  free(c);
}

static Entry **find(const wchar_t *target, uint32_t type) {
  Entry **e = &store;
  while (*e && ((*e)->cred->Type != type || wcscmp((*e)->cred->TargetName, target) != 0)) e = &(*e)->next;
  return e;
}

int CredWriteW(const CREDENTIALW *cred, uint32_t flags) {
  Entry **e = find(cred->TargetName, cred->Type);
  if (*e) {
    CredFree((*e)->cred);
  } else {
    *e = calloc(1, sizeof **e);
  }
  (*e)->cred = copy(cred);
  return 1;
}

int CredReadW(const wchar_t *target, uint32_t type, uint32_t flags, CREDENTIALW **out) {
  Entry *e = *find(target, type);
  if (!e) {
    last_error = ERROR_NOT_FOUND;
    return 0;
  }
  *out = copy(e->cred);
  return 1;
}

int CredDeleteW(const wchar_t *target, uint32_t type, uint32_t flags) {
  Entry **e = find(target, type), *gone = *e;
  if (!gone) {
    last_error = ERROR_NOT_FOUND;
    return 0;
  }
  *e = gone->next;
  CredFree(gone->cred);
  free(gone);
  return 1;
}

/* FNV-1a over the entropy: the tag, and the seed of the key stream. */
static uint32_t seed(const DATA_BLOB *entropy) {
  uint32_t h = 2166136261u;
  for (uint32_t i = 0; entropy && i < entropy->cbData; i++) h = (h ^ entropy->pbData[i]) * 16777619u;
  return h;
}

static void scramble(uint8_t *data, uint32_t n, uint32_t state) {
  for (uint32_t i = 0; i < n; i++) {
    state ^= state << 13;
    state ^= state >> 17;
    state ^= state << 5;
    data[i] ^= (uint8_t) state;
  }
}

int CryptProtectData(const DATA_BLOB *in, const wchar_t *description, const DATA_BLOB *entropy, void *reserved,
                     void *prompt, uint32_t flags, DATA_BLOB *out) {
  uint32_t tag = seed(entropy);
  out->cbData = in->cbData + 4;
  out->pbData = malloc(out->cbData);
  memcpy(out->pbData, &tag, 4);
  memcpy(out->pbData + 4, in->pbData, in->cbData);
  scramble(out->pbData + 4, in->cbData, tag | 1);
  return 1;
}

int CryptUnprotectData(const DATA_BLOB *in, wchar_t **description, const DATA_BLOB *entropy, void *reserved,
                       void *prompt, uint32_t flags, DATA_BLOB *out) {
  uint32_t tag = seed(entropy);
  if (in->cbData < 4 || memcmp(in->pbData, &tag, 4) != 0) {
    last_error = ERROR_INVALID_DATA;
    return 0;
  }
  if (description) *description = NULL;
  out->cbData = in->cbData - 4;
  out->pbData = malloc(out->cbData + 1);
  memcpy(out->pbData, in->pbData + 4, out->cbData);
  scramble(out->pbData, out->cbData, tag | 1);
  return 1;
}
