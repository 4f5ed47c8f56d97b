/*
 * Maps a GlobalSearchDocumentDaoData onto an INSERT OR REPLACE into global_document for Room's
 * EntityInsertionAdapter. A row that conflicts on a primary key or unique column is replaced
 * rather than rejected. The six values are bound by position in the order the column list names
 * them.
 */
package globalsearch;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData;

public final class GlobalDocumentInsertAdapter extends EntityInsertionAdapter {
  public GlobalDocumentInsertAdapter(final RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    return "INSERT OR REPLACE INTO `global_document` (`fileName`,`documentKey`,`documentType`,`lastPageIndex`,`date`,`completeSync`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final Object o) {
    final GlobalSearchDocumentDaoData entity = (GlobalSearchDocumentDaoData) o;
    if (entity.getFileName() == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, entity.getFileName());
    }
    if (entity.getDocumentKey() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getDocumentKey());
    }
    statement.bindLong(3, entity.getDocumentType());
    statement.bindLong(4, entity.getLastPageIndex());
    // date is stored as a REAL through bindDouble and read back with getDouble.
    statement.bindDouble(5, entity.getDate());
    final int _tmp;
    // SQLite has no boolean type, so completeSync is written as 1 or 0, and the readers turn any
    // nonzero value back into true.
    _tmp = entity.isCompleteSync() ? 1 : 0;
    statement.bindLong(6, _tmp);
  }
}
