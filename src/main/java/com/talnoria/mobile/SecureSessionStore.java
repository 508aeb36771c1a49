/*
 * Keeps one session blob per storage scope in no-backup storage, sealed with AES-GCM under the
 * scope's Keystore alias and authenticated data. The constructors pick a scope, and each store
 * then owns exactly one AtomicFile. save writes a version byte, the generated IV and the
 * ciphertext. load reverses this, and loadForMigration does the same but leaves an unreadable file
 * in place. All public methods synchronize on the instance.
 */
package com.talnoria.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores session bytes in no-backup storage, encrypted with an AndroidKeyStore
 * AES-GCM key bound to the chosen storage scope.
 */
final class SecureSessionStore {
  private final String keyAlias;
  private final byte[] aad;
  private final AtomicFile file;

  SecureSessionStore(Context context) {
    // current(false, true, false) returns PUBLIC_HTTPS, so this constructor always uses the HTTPS
    // scope's key, tag and file.
    this(context, SessionStoragePolicy.current(false, true, false));
  }

  SecureSessionStore(Context context, boolean privateGatewayAllowed) {
    // false selects LEGACY, not the PUBLIC_HTTPS scope that the one-argument constructor uses.
    this(context, privateGatewayAllowed ? SessionStoragePolicy.Scope.PRIVATE : SessionStoragePolicy.Scope.LEGACY);
  }

  SecureSessionStore(Context context, SessionStoragePolicy.Scope scope) {
    keyAlias = scope.keyAlias;
    aad = scope.aad.getBytes(StandardCharsets.UTF_8);
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), scope.filename));
  }

  synchronized byte[] load() throws BridgeFailure {
    return load(false);
  }

  synchronized byte[] loadForMigration() throws BridgeFailure {
    return load(true);
  }

  private byte[] load(boolean retainForMigration) throws BridgeFailure {
    // When neither the file nor its AtomicFile backup is present, null means no session is stored.
    if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
      return null;
    }
    try (InputStream stream = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      // Reject ciphertext envelopes larger than 32 KiB.
      byte[] chunk = new byte[4096];
      int read;
      // Each read asks for at most 32,769 minus what is already buffered, so no more than 32,769
      // bytes are ever held; reaching 32,769 trips the check below.
      while ((read = stream.read(chunk, 0, Math.min(chunk.length, 32_769 - output.size()))) != -1) {
        output.write(chunk, 0, read);
        if (output.size() > 32_768) throw new IllegalStateException();
      }
      byte[] data = output.toByteArray();
      // The layout and the 30-byte minimum match the draft store: version 1, a 12-byte IV, then
      // ciphertext with a 16-byte tag.
      if (data.length < 30 || data[0] != 1) throw new IllegalStateException();
      byte[] iv = Arrays.copyOfRange(data, 1, 13);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
      cipher.updateAAD(aad);
      return cipher.doFinal(data, 13, data.length - 13);
    } catch (Exception ignored) {
      // A normal load deletes an unreadable file, so the next load returns null; a migration load
      // keeps it in place.
      if (!retainForMigration) file.delete();
      throw new BridgeFailure(401, "安全登录信息已失效，请重新登录。", "UNAUTHENTICATED");
    }
  }

  synchronized void save(byte[] value) throws BridgeFailure {
    FileOutputStream stream = null;
    try {
      // Cap the plaintext size before encrypting.
      if (value.length > 24_000) throw new IllegalArgumentException();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(true));
      cipher.updateAAD(aad);
      byte[] encrypted = cipher.doFinal(value);
      byte[] output = ByteBuffer.allocate(1 + cipher.getIV().length + encrypted.length)
          .put((byte) 1)
          .put(cipher.getIV())
          .put(encrypted)
          .array();
      stream = file.startWrite();
      stream.write(output);
      file.finishWrite(stream);
    } catch (Exception ignored) {
      // failWrite only runs once startWrite has succeeded; earlier failures leave the old file
      // untouched.
      if (stream != null) file.failWrite(stream);
      throw new BridgeFailure(0, "无法安全保存登录信息，请解锁手机后重试。");
    }
  }

  synchronized void clear() throws BridgeFailure {
    file.delete();
    // A base file still present after delete is reported as a failure rather than ignored.
    if (file.getBaseFile().exists()) throw new BridgeFailure(0, "无法移除安全登录信息，请重试。");
  }

  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(keyAlias)) {
      return (SecretKey) store.getKey(keyAlias, null);
    }
    if (!create) throw new IllegalStateException("missing device key");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }
}
