/*
 * Binds a GlobalSearchDocumentDaoData to an UPDATE OR REPLACE on global_document for Room's
 * EntityDeletionOrUpdateAdapter, matching the row by documentKey. The first six placeholders set
 * every column and the seventh is the WHERE key. Both come from the same entity, so the update
 * rewrites the row that already has this key and cannot move it to a different key.
 */
package globalsearch;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData;

public final class GlobalDocumentUpdateAdapter extends EntityDeletionOrUpdateAdapter {
  public GlobalDocumentUpdateAdapter(final RoomDatabase database) {
    super(database);
  }

  @Override
  public String createQuery() {
    // OR REPLACE means that if the new values collide with another row on a unique constraint,
    // SQLite deletes that other row so the update can go through.
    return "UPDATE OR REPLACE `global_document` SET `fileName` = ?,`documentKey` = ?,`documentType` = ?,`lastPageIndex` = ?,`date` = ?,`completeSync` = ? WHERE `documentKey` = ?";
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
    statement.bindDouble(5, entity.getDate());
    final int _tmp;
    _tmp = entity.isCompleteSync() ? 1 : 0;
    statement.bindLong(6, _tmp);
    // With a null documentKey the WHERE clause compares against NULL, which matches no row, so
    // nothing is updated.
    if (entity.getDocumentKey() == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.getDocumentKey());
    }
  }
}
