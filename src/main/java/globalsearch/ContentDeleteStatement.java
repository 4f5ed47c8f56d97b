/*
 * Shared Room statement that deletes global_content rows of one contentType whose combinationKey
 * matches a LIKE pattern.
 */
package globalsearch;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class ContentDeleteStatement extends SharedSQLiteStatement {
  protected ContentDeleteStatement(final RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM global_content WHERE combinationKey LIKE ? AND contentType = ?";
  }
}
