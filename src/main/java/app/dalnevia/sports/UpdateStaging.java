/*
 * Verifies a staged download by existence, optional length and SHA-256 digest, failing with
 * IOException; the static active set holds keys that Lease.close removes under the
 * UpdateStaging.class lock.
 */
package app.dalnevia.sports;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;

/** Verifies staged update downloads and tracks the keys of live install leases. */
public abstract class UpdateStaging {
  public static final HashSet active = new HashSet();

  /** Checks the file's length (when known) and its SHA-256 hex digest. */
  public static void verify(File file, long size, String sha256) throws IOException {
    // A size of zero or less skips the length check, so only the digest decides.
    if (!file.isFile() || size > 0 && file.length() != size) {
      throw new IOException("The downloaded update is incomplete. Please try again.");
    }
    byte[] buf = new byte[64 * 1024];
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
      try (FileInputStream in = new FileInputStream(file)) {
        int n;
        while ((n = in.read(buf)) != -1) {
          digest.update(buf, 0, n);
        }
      }
    } catch (NoSuchAlgorithmException impossible) {
      throw new IOException(impossible);
    }
    // Digest bytes print as two lowercase hex digits, e.g. 0x0a as 0a, so sha256 must be 64
    // lowercase hex characters to match, and a null sha256 never matches.
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    }
    if (!hex.toString().equals(sha256)) {
      throw new IOException("The download didn't check out. Please try again.");
    }
  }

    /*
     * Ties a staged file to its key in UpdateStaging.active so that try-with-resources cleanup removes
     * both.
     */
    /** Holds a staged file; closing deletes it and frees its key. */
    public static final class Lease implements AutoCloseable {
      public final File file;
      public final String key;
      public boolean closed;

      public Lease(File file, String key) {
        this.file = file;
        this.key = key;
      }

      @Override
      public final void close() {
        synchronized (UpdateStaging.class) {
          // The closed flag makes repeat calls do nothing; the result of the delete is ignored.
          if (!closed) {
            closed = true;
            file.delete();
            UpdateStaging.active.remove(key);
          }
        }
      }
    }
}
