/*
 * Binds a GlobalSearchPageDaoData to an INSERT OR REPLACE into global_page for Room's
 * EntityInsertionAdapter, with the five values bound by position in column order. The SaveMode
 * field is turned into its constant name through the DAO's saveTypeToString, and the DAO reference
 * kept by the constructor is passed to that call.
 */
package globalsearch;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData;

public final class GlobalPageInsertAdapter extends EntityInsertionAdapter {
  public final GlobalSearchDaoImpl daoImpl;

  public GlobalPageInsertAdapter(GlobalSearchDaoImpl daoImpl_, final RoomDatabase database) {
    super(database);
    this.daoImpl = daoImpl_;
  }

  @Override
  public String createQuery() {
    return "INSERT OR REPLACE INTO `global_page` (`combinationKey`,`pageKey`,`documentKey`,`pageIndex`,`blackListCheck`) VALUES (?,?,?,?,?)";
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
    // pageIndex has no null branch and is bound as an integer.
    statement.bindLong(4, entity.getPageIndex());
    if (entity.getBlackListCheck() == null) {
      statement.bindNull(5);
    } else {
      // A null SaveMode is stored as SQL NULL. A constant the converter does not handle throws
      // IllegalArgumentException, so the insert fails and its transaction ends unmarked.
      final String _tmp = GlobalSearchDaoImpl.saveTypeToString(daoImpl, entity.getBlackListCheck());
      statement.bindString(5, _tmp);
    }
  }
}
