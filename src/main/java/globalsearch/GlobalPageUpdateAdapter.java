/*
 * Binds a GlobalSearchPageDaoData to an UPDATE OR REPLACE on global_page for Room's
 * EntityDeletionOrUpdateAdapter, finding the row by combinationKey. The first five placeholders
 * rewrite every column, and the sixth repeats the entity's combinationKey for the WHERE clause.
 * The row changed is therefore the one that already carries that key.
 */
package globalsearch;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData;

public final class GlobalPageUpdateAdapter extends EntityDeletionOrUpdateAdapter {
  public final GlobalSearchDaoImpl daoImpl;

  public GlobalPageUpdateAdapter(GlobalSearchDaoImpl daoImpl_, final RoomDatabase database) {
    super(database);
    this.daoImpl = daoImpl_;
  }

  @Override
  public String createQuery() {
    // OR REPLACE lets SQLite delete another row that the new values would collide with on a unique
    // constraint, instead of failing the update.
    return "UPDATE OR REPLACE `global_page` SET `combinationKey` = ?,`pageKey` = ?,`documentKey` = ?,`pageIndex` = ?,`blackListCheck` = ? WHERE `combinationKey` = ?";
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final Object o) {
    final GlobalSearchPageDaoData entity = (GlobalSearchPageDaoData) o;
    if (entity.getCombinationKey() == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, entity.getCombinationKey());
    }
    if (entity.getPageKey() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getPageKey());
    }
    if (entity.getDocumentKey() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getDocumentKey());
    }
    statement.bindLong(4, entity.getPageIndex());
    if (entity.getBlackListCheck() == null) {
      statement.bindNull(5);
    } else {
      // This is the same converter the insert adapter uses, so inserts and updates write identical
      // strings for each SaveMode.
      final String _tmp = GlobalSearchDaoImpl.saveTypeToString(daoImpl, entity.getBlackListCheck());
      statement.bindString(5, _tmp);
    }
    // A null combinationKey makes the WHERE test compare with NULL, which matches no row, so the
    // update changes nothing.
    if (entity.getCombinationKey() == null) {
      statement.bindNull(6);
    } else {
      statement.bindString(6, entity.getCombinationKey());
    }
  }
}
