/*
 * Stand-in for the macOS Security and CoreFoundation frameworks that the library calls, for running
 * it on Linux: not Apple code. Built as libSecurity.so, with libCoreFoundation.so as a link to the
 * same file. Core Foundation objects carry a type id and a reference count; the keychain is an
 * in-memory list of generic passwords, and its certificates are the files of the folder that
 * KEYCHAIN_CERTIFICATES names, read at each query.
 */
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { STRING = 1, NUMBER, BOOLEAN, DATE, DATA, ARRAY, DICTIONARY, ITEM };
enum { errSecParam = -50, errSecDuplicateItem = -25299, errSecItemNotFound = -25300, errSecInvalidItemRef = -25304 };
enum { kSecAccountItemAttr = 0x61636374 /* 'acct' */ };

typedef struct { long type, refs; } Obj; /* refs 0: a constant, never freed */
typedef struct { Obj o; char *text; } Str;
typedef struct { Obj o; long length; uint8_t *bytes; } Data;
typedef struct { Obj o; long count; Obj **values; } Array;
typedef struct { Obj o; long count, capacity; const void **keys, **values; } Dict;
typedef struct { uint32_t length; char *bytes; } Bytes;
typedef struct Item { Obj o; Bytes service, account, password; struct Item *next; } Item;
typedef struct { uint32_t tag, length; void *data; } Attribute;
typedef struct { uint32_t count; Attribute *attr; } AttributeList;

#define CONSTANT(name, value) \
  static Str name##_ = {{STRING, 0}, value}; \
  const void *name = &name##_;
CONSTANT(kSecClass, "class")
CONSTANT(kSecClassCertificate, "cert")
CONSTANT(kSecReturnData, "r_Data")
CONSTANT(kSecMatchLimit, "m_Limit")
CONSTANT(kSecMatchLimitAll, "m_LimitAll")
static Obj true_ = {BOOLEAN, 0};
const void *kCFBooleanTrue = &true_;

static Item *keychain;

#define TYPE_ID(name, id) \
  unsigned long name(void) { return id; }
TYPE_ID(CFStringGetTypeID, STRING)
TYPE_ID(CFNumberGetTypeID, NUMBER)
TYPE_ID(CFBooleanGetTypeID, BOOLEAN)
TYPE_ID(CFDateGetTypeID, DATE)
TYPE_ID(CFDataGetTypeID, DATA)
TYPE_ID(CFArrayGetTypeID, ARRAY)
TYPE_ID(CFDictionaryGetTypeID, DICTIONARY)

unsigned long CFGetTypeID(const Obj *o) { return o->type; }

static void *create(long type, size_t size) {
  Obj *o = calloc(1, size);
  o->type = type;
  o->refs = 1;
  return o;
}

void CFRelease(Obj *o) {
  if (o->refs == 0 || --o->refs > 0) return;
  switch (o->type) {
    case STRING: free(((Str *) o)->text); break;
    case DATA: free(((Data *) o)->bytes); break;
    case ARRAY:
      for (long i = 0; i < ((Array *) o)->count; i++) CFRelease(((Array *) o)->values[i]);
      free(((Array *) o)->values);
      break;
    case DICTIONARY: free(((Dict *) o)->keys); free(((Dict *) o)->values); break;
    case ITEM: free(((Item *) o)->service.bytes); free(((Item *) o)->account.bytes); free(((Item *) o)->password.bytes);
  }
  free(o);
}

long CFStringGetLength(const Str *s) { return strlen(s->text); }

int CFStringGetCharacterAtIndex(const Str *s, long index) { return (unsigned char) s->text[index]; }

long CFArrayGetCount(const Array *a) { return a->count; }

const void *CFArrayGetValueAtIndex(const Array *a, long index) { return a->values[index]; }

long CFDataGetLength(const Data *d) { return d->length; }

const uint8_t *CFDataGetBytePtr(const Data *d) { return d->bytes; }

Dict *CFDictionaryCreateMutable(void *allocator, long capacity, void *keyCallBacks, void *valueCallBacks) {
  Dict *d = create(DICTIONARY, sizeof *d);
  d->capacity = capacity > 0 ? capacity : 4;
  d->keys = calloc(d->capacity, sizeof *d->keys);
  d->values = calloc(d->capacity, sizeof *d->values);
  return d;
}

static long slot(const Dict *d, const void *key) {
  long i = 0;
  while (i < d->count && d->keys[i] != key) i++;
  return i;
}

void CFDictionarySetValue(Dict *d, const void *key, const void *value) {
  long i = slot(d, key);
  if (i == d->capacity) {
    d->capacity *= 2;
    d->keys = realloc(d->keys, d->capacity * sizeof *d->keys);
    d->values = realloc(d->values, d->capacity * sizeof *d->values);
  }
  if (i == d->count) d->count++;
  d->keys[i] = key;
  d->values[i] = value;
}

static const void *get(const Dict *d, const void *key) {
  long i = slot(d, key);
  return i < d->count ? d->values[i] : NULL;
}

static const struct { int status; const char *text; } messages[] = {
  {errSecParam, "One or more parameters passed to a function were not valid."},
  {errSecDuplicateItem, "The specified item already exists in the keychain."},
  {errSecItemNotFound, "The specified item could not be found in the keychain."},
  {errSecInvalidItemRef, "The specified item is no longer valid. It may have been deleted from the keychain."},
};

Str *SecCopyErrorMessageString(int status, void *reserved) {
  for (size_t i = 0; i < sizeof messages / sizeof *messages; i++) {
    if (messages[i].status == status) {
      Str *s = create(STRING, sizeof *s);
      s->text = strdup(messages[i].text);
      return s;
    }
  }
  return NULL;
}

static Data *read_file(const char *path) {
  FILE *f = fopen(path, "rb");
  if (!f) return NULL;
  Data *d = create(DATA, sizeof *d);
  d->bytes = malloc(1);
  for (int c; (c = fgetc(f)) != EOF; d->bytes[d->length++] = c) d->bytes = realloc(d->bytes, d->length + 1);
  fclose(f);
  return d;
}

int SecItemCopyMatching(const Dict *query, Obj **result) {
  if (get(query, kSecClass) != kSecClassCertificate || get(query, kSecReturnData) != kCFBooleanTrue
      || get(query, kSecMatchLimit) != kSecMatchLimitAll) return errSecParam;
  const char *folder = getenv("KEYCHAIN_CERTIFICATES");
  DIR *dir = folder ? opendir(folder) : NULL;
  if (!dir) return errSecItemNotFound;
  Array *a = create(ARRAY, sizeof *a);
  for (struct dirent *e; (e = readdir(dir));) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", folder, e->d_name);
    Data *d = e->d_type == DT_REG ? read_file(path) : NULL;
    if (!d) continue;
    a->values = realloc(a->values, (a->count + 1) * sizeof *a->values);
    a->values[a->count++] = &d->o;
  }
  closedir(dir);
  if (a->count == 0) {
    CFRelease(&a->o);
    return errSecItemNotFound;
  }
  *result = &a->o;
  return 0;
}

static Bytes bytes(uint32_t length, const void *from) {
  Bytes b = {length, malloc(length + 1)};
  if (length) memcpy(b.bytes, from, length);
  return b;
}

static int same(Bytes b, uint32_t length, const void *bytes) {
  return b.length == length && (length == 0 || memcmp(b.bytes, bytes, length) == 0);
}

static Item *find(uint32_t serviceLength, const void *service, uint32_t accountLength, const void *account) {
  Item *i = keychain;
  while (i && !(same(i->service, serviceLength, service) && same(i->account, accountLength, account))) i = i->next;
  return i;
}

int SecKeychainFindGenericPassword(void *keychainOrArray, uint32_t serviceLength, const char *service,
                                   uint32_t accountLength, const char *account, uint32_t *passwordLength,
                                   void **passwordData, Item **itemRef) {
  Item *i = find(serviceLength, service, accountLength, account);
  if (!i) return errSecItemNotFound;
  if (passwordLength) *passwordLength = i->password.length;
  if (passwordData) *passwordData = bytes(i->password.length, i->password.bytes).bytes;
  if (itemRef) {
    i->o.refs++;
    *itemRef = i;
  }
  return 0;
}

int SecKeychainItemFreeContent(void *attrList, void *data) {
  free(data);
  return 0;
}

int SecKeychainAddGenericPassword(void *keychain_, uint32_t serviceLength, const char *service, uint32_t accountLength,
                                  const char *account, uint32_t passwordLength, const void *passwordData,
                                  Item **itemRef) {
  if (find(serviceLength, service, accountLength, account)) return errSecDuplicateItem;
  Item *i = create(ITEM, sizeof *i);
  i->service = bytes(serviceLength, service);
  i->account = bytes(accountLength, account);
  i->password = bytes(passwordLength, passwordData);
  i->next = keychain;
  keychain = i;
  if (itemRef) {
    i->o.refs++;
    *itemRef = i;
  }
  return 0;
}

static Item **link_to(const Item *item) {
  Item **l = &keychain;
  while (*l && *l != item) l = &(*l)->next;
  return l;
}

int SecKeychainItemModifyContent(Item *item, const AttributeList *attrList, uint32_t length, const void *data) {
  if (!*link_to(item)) return errSecInvalidItemRef;
  for (uint32_t n = 0; attrList && n < attrList->count; n++) {
    Attribute a = attrList->attr[n];
    if (a.tag != kSecAccountItemAttr) continue;
    Item *other = find(item->service.length, item->service.bytes, a.length, a.data);
    if (other && other != item) return errSecDuplicateItem;
    free(item->account.bytes);
    item->account = bytes(a.length, a.data);
  }
  if (data) {
    free(item->password.bytes);
    item->password = bytes(length, data);
  }
  return 0;
}

int SecKeychainItemDelete(Item *item) {
  Item **l = link_to(item);
  if (!*l) return errSecInvalidItemRef;
  *l = item->next;
  CFRelease(&item->o);
  return 0;
}
