/*
 * The native library "crypt" behind com.lormezo.manager.blastsock.JniRSA (OpenSSL 3, EVP).
 * RSAKeyGenerater(bits): "<public key PEM>##<private key PEM>".
 * RSAEncrypt(publicKeyPem, text): the OAEP-wrapped text as upper-case hex followed by one space
 *   (256 digits + 1 byte for a 1024-bit key: the key reply that SecureSocket.receiveAesKey reads).
 * RSADecrypt(privateKeyPem, hex): the text back; characters after the hex digits are ignored.
 * Each returns null on failure.
 */
#include <jni.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

static jstring bio_string(JNIEnv *env, BIO *bio)
{
    char *data;
    jstring result = NULL;

    if (BIO_write(bio, "", 1) == 1 && BIO_get_mem_data(bio, &data) > 0)
        result = (*env)->NewStringUTF(env, data);
    BIO_free(bio);
    return result;
}

/* Encrypts (or decrypts) in with the PEM key; returns the output length or -1. */
static int rsa_run(const char *pem, int decrypt, const unsigned char *in, size_t inlen,
                   unsigned char *out, size_t outsize)
{
    BIO *bio = BIO_new_mem_buf(pem, -1);
    EVP_PKEY *key = decrypt ? PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL)
                            : PEM_read_bio_PUBKEY(bio, NULL, NULL, NULL);
    EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    size_t outlen = outsize;
    int ok = ctx
        && (decrypt ? EVP_PKEY_decrypt_init(ctx) : EVP_PKEY_encrypt_init(ctx)) > 0
        && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) > 0
        && (decrypt ? EVP_PKEY_decrypt(ctx, out, &outlen, in, inlen)
                    : EVP_PKEY_encrypt(ctx, out, &outlen, in, inlen)) > 0;

    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    BIO_free(bio);
    return ok ? (int) outlen : -1;
}

JNIEXPORT jstring JNICALL
Java_com_lormezo_manager_blastsock_JniRSA_RSAKeyGenerater(JNIEnv *env, jobject self, jint bits)
{
    EVP_PKEY *key = EVP_RSA_gen((unsigned int) bits);
    BIO *bio = BIO_new(BIO_s_mem());
    jstring result = NULL;

    if (key && PEM_write_bio_PUBKEY(bio, key) && BIO_write(bio, "##", 2) == 2
            && PEM_write_bio_PrivateKey(bio, key, NULL, NULL, 0, NULL, NULL)) {
        result = bio_string(env, bio);
        bio = NULL;
    }
    BIO_free(bio);
    EVP_PKEY_free(key);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_lormezo_manager_blastsock_JniRSA_RSAEncrypt(JNIEnv *env, jobject self, jstring pem_string, jstring text_string)
{
    unsigned char out[1024];
    char hex[2 * sizeof(out) + 2];
    const char *pem = (*env)->GetStringUTFChars(env, pem_string, NULL);
    const char *text = (*env)->GetStringUTFChars(env, text_string, NULL);
    int len = rsa_run(pem, 0, (const unsigned char *) text, strlen(text), out, sizeof(out));
    int i;

    (*env)->ReleaseStringUTFChars(env, pem_string, pem);
    (*env)->ReleaseStringUTFChars(env, text_string, text);
    if (len < 0)
        return NULL;
    for (i = 0; i < len; i++) {
        hex[2 * i] = "0123456789ABCDEF"[out[i] >> 4];
        hex[2 * i + 1] = "0123456789ABCDEF"[out[i] & 15];
    }
    hex[2 * len] = ' ';
    hex[2 * len + 1] = '\0';
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL
Java_com_lormezo_manager_blastsock_JniRSA_RSADecrypt(JNIEnv *env, jobject self, jstring pem_string, jstring hex_string)
{
    unsigned char in[1024], out[1025];
    const char *pem = (*env)->GetStringUTFChars(env, pem_string, NULL);
    const char *hex = (*env)->GetStringUTFChars(env, hex_string, NULL);
    size_t inlen = 0;
    int len;

    while (inlen < sizeof(in) && OPENSSL_hexchar2int(hex[2 * inlen]) >= 0
            && OPENSSL_hexchar2int(hex[2 * inlen + 1]) >= 0) {
        in[inlen] = (unsigned char) (OPENSSL_hexchar2int(hex[2 * inlen]) << 4
                                     | OPENSSL_hexchar2int(hex[2 * inlen + 1]));
        inlen++;
    }
    len = rsa_run(pem, 1, in, inlen, out, sizeof(out) - 1);
    (*env)->ReleaseStringUTFChars(env, pem_string, pem);
    (*env)->ReleaseStringUTFChars(env, hex_string, hex);
    if (len < 0)
        return NULL;
    out[len] = '\0';
    return (*env)->NewStringUTF(env, (const char *) out);
}
