/*
 * Ties a staged file to its key in UpdateStaging.active so that try-with-resources cleanup removes
 * both.
 */
package app.dalnevia.sports;

import java.io.File;

/** Holds a staged file; closing deletes it and frees its key. */
public final class UpdateStaging$Lease implements AutoCloseable {
  public final File file;
  public final String key;
  public boolean closed;

  public UpdateStaging$Lease(File file, String key) {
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
