/*
 * Shared Room statement that removes every global_document row; global_page and global_content
 * rows are left as they are.
 */
package globalsearch;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class DeleteAllDocumentsStatement extends SharedSQLiteStatement {
  protected DeleteAllDocumentsStatement(final RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM global_document";
  }
}
