/*
 * Keeps one encrypted practice draft per base URL and account pair in no-backup storage, with a
 * revision counter for optimistic concurrency. Each pair's file is named by the SHA-256 of its
 * owner bytes, and those same bytes are the AES-GCM authenticated data, so an envelope decrypts
 * only for its own pair. Writers first read through get, then compare or copy, then persist. Every
 * public method is synchronized on the instance, so that read and the write after it cannot
 * interleave with another call.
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
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SecurePracticeDraftStore {
  /**
   * One alias serves every pair; pairs are kept apart by the authenticated data and the file name,
   * not by separate keys.
   */
  private static final String KEY_ALIAS = "duomianti.practice.draft.v1";
  private final File directory;

  SecurePracticeDraftStore(Context context) {
    directory = new File(context.getNoBackupFilesDir(), "practice-drafts");
  }

  synchronized JSONObject get(String baseUrl, String account) throws Exception {
    AtomicFile file = file(baseUrl, account);
    // AtomicFile.openRead restores a leftover .bak, so a backup alone counts as stored data; with
    // neither file the result is revision 0 and a null draft.
    if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return empty(0);
    byte[] plain = null;
    try {
      byte[] data;
      try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Reject oversized envelopes before decrypting.
          if (output.size() + count > 2098176) throw new IllegalArgumentException();
          output.write(buffer, 0, count);
        }
        data = output.toByteArray();
      }
      // Layout is version byte 1, a 12-byte IV, then ciphertext with its 16-byte tag; 1 + 12 + 16
      // = 29, so 30 bytes leaves at least one ciphertext byte.
      if (data.length < 30 || data[0] != 1) throw new IllegalArgumentException();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // key(false) fails instead of creating a key when the alias is gone, and that failure
      // becomes the read error below.
      cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Arrays.copyOfRange(data, 1, 13)));
      cipher.updateAAD(owner(baseUrl, account));
      plain = cipher.doFinal(data, 13, data.length - 13);
      JSONObject stored = new JSONObject(new String(plain, StandardCharsets.UTF_8));
      if (stored.getInt("schema") != 1) throw new IllegalArgumentException();
      long revision = PracticeDraftPolicy.revision(stored.opt("revision"));
      Object draft = stored.isNull("draft") ? JSONObject.NULL : PracticeDraftPolicy.validate(stored.getJSONObject("draft"));
      return new JSONObject().put("revision", revision).put("draft", draft);
    } catch (Exception ignored) {
      // I/O, tag, owner, schema and validation failures all become this one error, and the file is
      // left in place.
      throw new BridgeFailure(0, "本机练习草稿暂时无法读取，请解锁手机后重试。", "PRACTICE_DRAFT_UNAVAILABLE");
    } finally {
      // plain is still null here when decryption itself failed.
      if (plain != null) Arrays.fill(plain, (byte) 0);
    }
  }

  synchronized JSONObject mutate(String baseUrl, String account, long expectedRevision, JSONObject draft)
      throws Exception {
    JSONObject current = get(baseUrl, account);
    if (expectedRevision != current.getLong("revision"))
      throw new BridgeFailure(409, "练习草稿已更新，请重新打开练习后继续。",
          "PRACTICE_DRAFT_CONFLICT");
    // An empty store reports revision 0, so the first write passes 0 and stores 1; passing 3 when
    // the store holds 4 gets the 409 above.
    return persist(baseUrl, account, expectedRevision + 1, draft == null ? JSONObject.NULL : PracticeDraftPolicy.validate(draft));
  }

  synchronized boolean hasAccount(String fromBaseUrl, String fromAccount) throws Exception {
    AtomicFile file = file(fromBaseUrl, fromAccount);
    return file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists();
  }

  synchronized boolean copyAccountIfMissing(String fromBaseUrl, String toBaseUrl, String account)
      throws Exception {
    if (hasAccount(toBaseUrl, account) || !hasAccount(fromBaseUrl, account)) return false;
    JSONObject existing = get(fromBaseUrl, account);
    // The revision carries over, but the envelope is re-encrypted under the target pair's owner
    // bytes and file name.
    persist(toBaseUrl, account, existing.getLong("revision"), existing.get("draft"));
    return true;
  }

  private JSONObject persist(String baseUrl, String account, long revision, Object draft) throws Exception {
    byte[] plain = new JSONObject().put("schema", 1).put("revision", revision).put("draft", draft).toString()
        .getBytes(StandardCharsets.UTF_8);
    AtomicFile file = file(baseUrl, account);
    try {
      FileOutputStream output = null;
      try {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key demands randomized encryption, so the cipher picks a fresh IV, which getIV reads
        // back for the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(owner(baseUrl, account));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] envelope = ByteBuffer.allocate(1 + cipher.getIV().length + encrypted.length).put((byte) 1)
            .put(cipher.getIV()).put(encrypted).array();
        output = file.startWrite();
        output.write(envelope);
        file.finishWrite(output);
        return new JSONObject().put("revision", revision).put("draft", draft);
      } catch (Exception exception) {
        // failWrite keeps the previous complete snapshot.
        if (output != null) file.failWrite(output);
        throw new BridgeFailure(0, "本场练习暂未安全保存，请保留当前页面后重试。",
            "PRACTICE_DRAFT_UNAVAILABLE");
      }
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  synchronized void clearAccount(String baseUrl, String account) throws Exception {
    JSONObject current = get(baseUrl, account);
    // Clearing writes a null draft at the next revision instead of deleting the file; a draft that
    // is already null causes no write.
    if (!current.isNull("draft")) mutate(baseUrl, account, current.getLong("revision"), null);
  }

  private static JSONObject empty(long revision) throws Exception {
    return new JSONObject().put("revision", revision).put("draft", JSONObject.NULL);
  }

  private static byte[] owner(String baseUrl, String account) {
    // The NUL separators keep pairs such as ("a", "bc") and ("ab", "c") from producing the same
    // bytes.
    return ("duomianti.practice.v1\0" + baseUrl + "\0" + account).getBytes(StandardCharsets.UTF_8);
  }

  private AtomicFile file(String baseUrl, String account) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    StringBuilder name = new StringBuilder();
    // Hex-encoding the 32-byte digest gives a 64-character name, and Locale.ROOT keeps the digits
    // ASCII.
    for (byte value : digest.digest(owner(baseUrl, account))) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return new AtomicFile(new File(directory, name + ".enc"));
  }

  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
    if (!create) throw new IllegalStateException();
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true).build());
    return generator.generateKey();
  }
}
