/*
 * Binds one GlobalSearchContentDaoData to a nine-placeholder INSERT OR REPLACE into global_content
 * for Room's EntityInsertionAdapter. That adapter acquires the statement, calls bind and executes
 * it. Placeholders are filled by position, so the order of the bind calls must stay in step with
 * the column list in the query. Nullable text fields become SQL NULL, and the enum is stored as
 * its constant name.
 */
package globalsearch;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;

public final class GlobalContentInsertAdapter extends EntityInsertionAdapter {
  public final GlobalSearchDaoImpl daoImpl;

  public GlobalContentInsertAdapter(GlobalSearchDaoImpl daoImpl_, final RoomDatabase database) {
    super(database);
    this.daoImpl = daoImpl_;
  }

  @Override
  public String createQuery() {
    // OR REPLACE means a row that collides on a primary key or unique constraint is deleted and
    // replaced instead of failing. The last value goes through nullif(?, 0), so a uId of 0 is
    // written as NULL rather than 0.
    return "INSERT OR REPLACE INTO `global_content` (`contentType`,`content`,`documentKey`,`pageKey`,`combinationKey`,`documentType`,`pageIndex`,`contentIndex`,`uId`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final Object o) {
    final GlobalSearchContentDaoData entity = (GlobalSearchContentDaoData) o;
    if (entity.getContentType() == null) {
      statement.bindNull(1);
    } else {
      // The shared static converter stores the constant's name, which the content reads turn back
      // into the enum with stringToContentType.
      final String _tmp = GlobalSearchDaoImpl.contentTypeToString(entity.getContentType());
      statement.bindString(1, _tmp);
    }
    if (entity.getContent() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getContent());
    }
    if (entity.getDocumentKey() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getDocumentKey());
    }
    if (entity.getPageKey() == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.getPageKey());
    }
    if (entity.getCombinationKey() == null) {
      statement.bindNull(5);
    } else {
      statement.bindString(5, entity.getCombinationKey());
    }
    // The four integer fields have no null branch and are bound with bindLong.
    statement.bindLong(6, entity.getDocumentType());
    statement.bindLong(7, entity.getPageIndex());
    statement.bindLong(8, entity.getContentIndex());
    statement.bindLong(9, entity.getUId());
  }
}
