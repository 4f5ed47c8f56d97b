/*
 * Shared Room statement that deletes global_document rows whose documentKey matches the bound LIKE
 * pattern, where % and _ act as wildcards.
 */
package globalsearch;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class DeleteDocumentByKeyStatement extends SharedSQLiteStatement {
  protected DeleteDocumentByKeyStatement(final RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM global_document WHERE documentKey LIKE ?";
  }
}
