/*
 * Stores and queries the global search index in the global_document, global_page and
 * global_content tables through Room. Writes go through the insert and update adapters and the
 * shared delete statements built once in the constructor, and each call runs in its own
 * transaction. Reads acquire a RoomSQLiteQuery, map cursor columns by name into the data classes
 * and release the query in a finally block. The content reads make two passes over one cursor,
 * with attachDocumentsToKeys and attachPagesToKeys running batched IN queries between the passes.
 * Enum columns are stored as constant-name strings through the static converters at the end, which
 * throw on unknown values.
 */
package globalsearch;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData;
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData;
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchDocumentDao;

import app.document.core.SaveMode;
import app.document.core.SearchContentHolder;
import app.document.core.SearchResultType;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every write method, getPage and the five getContentsBy methods open and end their own
 * transaction. getAllDocuments, getAllPages and getDocument run their single query without one.
 */
public final class GlobalSearchDaoImpl implements GlobalSearchDocumentDao {
  /**
   * This is the one database that every adapter and shared statement below is bound to, and all
   * transactions in this class begin and end on it.
   */
  public final RoomDatabase database;

  /**
   * Each adapter builds its SQL from createQuery when first used and reuses it afterwards. Each
   * one is used only by the matching insert or update method below.
   */
  public final GlobalDocumentInsertAdapter documentInsertAdapter;

  public final GlobalPageInsertAdapter pageInsertAdapter;

  public final GlobalContentInsertAdapter contentInsertAdapter;

  public final GlobalDocumentUpdateAdapter documentUpdateAdapter;

  public final GlobalPageUpdateAdapter pageUpdateAdapter;

  /**
   * Each shared delete statement is acquired and released around a single delete call. The delete
   * methods bind their arguments again after every acquire.
   */
  public final DeleteAllDocumentsStatement deleteAllDocumentsStatement;

  public final DeleteDocumentByKeyStatement deleteDocumentByKeyStatement;

  public final ContentDeleteStatement deleteContentStatement;

  /**
   * The page and content adapters receive this DAO while it is still being constructed. Their
   * constructors only store the reference, so the partly built object is not read before
   * construction finishes.
   */
  public GlobalSearchDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.documentInsertAdapter = new GlobalDocumentInsertAdapter(database);
    this.pageInsertAdapter = new GlobalPageInsertAdapter(this, database);
    this.contentInsertAdapter = new GlobalContentInsertAdapter(this, database);
    this.documentUpdateAdapter = new GlobalDocumentUpdateAdapter(database);
    new AtomicBoolean(false);
    this.pageUpdateAdapter = new GlobalPageUpdateAdapter(this, database);
    this.deleteAllDocumentsStatement = new DeleteAllDocumentsStatement(database);
    this.deleteDocumentByKeyStatement = new DeleteDocumentByKeyStatement(database);
    new AtomicBoolean(false);
    this.deleteContentStatement = new ContentDeleteStatement(database);
  }

  // The names the insert jobs call the same operations by.
  @Override
  public void insertContentData(final GlobalSearchContentDaoData data) {
    insertContent(data);
  }

  @Override
  public void insertDocumentData(final GlobalSearchDocumentDaoData data) {
    insertDocument(data);
  }

  @Override
  public void insertPageData(final GlobalSearchPageDaoData data) {
    insertPage(data);
  }

  /**
   * This reaches the same transaction-wrapped read as getPage and likewise returns null when no
   * page has the given combinationKey.
   */
  @Override
  public GlobalSearchPageDaoData getPageByCombinationKey(final String combinationKey) {
    return getPage(combinationKey);
  }

  /**
   * documentInsertAdapter runs INSERT OR REPLACE, so a document that conflicts with an existing
   * row replaces it rather than failing with a constraint error.
   */
  @Override
  public void insertDocument(final GlobalSearchDocumentDaoData document_) {
    // Each write method follows the same order: assertNotSuspendingTransaction() first, then
    // beginTransaction(), then the write, then setTransactionSuccessful(). endTransaction() in the
    // finally block ends the transaction. If the write throws, setTransactionSuccessful() is
    // skipped, so ending the transaction does not keep the change.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      documentInsertAdapter.insert(document_);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * The page row is found by the entity's own combinationKey. handle returns the number of rows
   * changed, and that number is not used here, so updating a page that is not stored changes
   * nothing and raises no error.
   */
  @Override
  public void updatePage(final GlobalSearchPageDaoData page_) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      pageUpdateAdapter.handle(page_);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * The blackListCheck value is converted to its name while binding. An unhandled SaveMode throws
   * inside the try, so the transaction ends without the row being written.
   */
  @Override
  public void insertPage(final GlobalSearchPageDaoData page_) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      pageInsertAdapter.insert(page_);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * A uId of 0 is inserted as NULL through the adapter's nullif, and contentType is stored as its
   * constant name so the by-type queries can match it.
   */
  @Override
  public void insertContent(final GlobalSearchContentDaoData content_) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      contentInsertAdapter.insert(content_);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * The stored document is matched by the entity's documentKey and all six columns are rewritten.
   * A key that matches no row leaves the table unchanged without an error.
   */
  @Override
  public void updateDocument(final GlobalSearchDocumentDaoData document_) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      documentUpdateAdapter.handle(document_);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Removes content rows of one type for every combinationKey matching the LIKE pattern. For
   * example, "k%" with PdfText removes PdfText rows whose combinationKey starts with k. A plain
   * "k" matches only that key, ignoring ASCII case under SQLite's default LIKE. A null key or type
   * binds NULL, which matches no row.
   */
  @Override
  public void deleteContentsByType(final String combinationKey, final SearchResultType contentType) {
    database.assertNotSuspendingTransaction();
    // The pooled statement is acquired before any values are bound. It must be handed back through
    // release() in the finally block, even when the delete fails.
    final SupportSQLiteStatement statement = deleteContentStatement.acquire();
    if (combinationKey == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, combinationKey);
    }
    if (contentType == null) {
      statement.bindNull(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      statement.bindString(2, _tmp);
    }
    // executeUpdateDelete returns the number of removed rows, which is not used here. When nothing
    // matches, the transaction still commits with no change.
    database.beginTransaction();
    try {
      statement.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteContentStatement.release(statement);
    }
  }

  /**
   * Removes global_document rows whose documentKey matches the LIKE pattern. Only that table is
   * touched, so the document's global_page and global_content rows stay unless they are deleted
   * separately. Because LIKE treats % and _ as wildcards, a key containing them can match several
   * documents, unlike the exact comparison in getDocument.
   */
  @Override
  public void deleteDocument(final String documentKey) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement statement = deleteDocumentByKeyStatement.acquire();
    if (documentKey == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, documentKey);
    }
    database.beginTransaction();
    try {
      statement.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteDocumentByKeyStatement.release(statement);
    }
  }

  /**
   * Empties global_document only; rows in global_page and global_content remain. The statement has
   * no placeholders, so nothing is bound between acquire and execute.
   */
  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement statement = deleteAllDocumentsStatement.acquire();
    database.beginTransaction();
    try {
      statement.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllDocumentsStatement.release(statement);
    }
  }

  /**
   * Reads every document outside any transaction. The query has no ORDER BY, so rows come back in
   * whatever order SQLite returns them. An empty table yields an empty list, not null.
   */
  @Override
  public ArrayList<GlobalSearchDocumentDaoData> getAllDocuments() {
    final String _sql = "SELECT * FROM global_document";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column makes
      // getColumnIndexOrThrow throw IllegalArgumentException, and the finally block still closes
      // the cursor and releases the query.
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
      final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "documentType");
      final int _cursorIndexOfLastPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPageIndex");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfCompleteSync = CursorUtil.getColumnIndexOrThrow(_cursor, "completeSync");
      // getCount sizes the list up front, so adding one item per row does not grow it again.
      final ArrayList<GlobalSearchDocumentDaoData> _result = new ArrayList<GlobalSearchDocumentDaoData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GlobalSearchDocumentDaoData _item;
        final String _tmpFileName;
        // The nullable text columns test isNull first so that SQL NULL becomes a Java null. The
        // integer and REAL columns are read directly, and a NULL in them comes back from the
        // cursor as 0.
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDocumentKey;
        if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
          _tmpDocumentKey = null;
        } else {
          _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
        }
        final int _tmpDocumentType;
        _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
        final int _tmpLastPageIndex;
        _tmpLastPageIndex = _cursor.getInt(_cursorIndexOfLastPageIndex);
        final double _tmpDate;
        _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
        final boolean _tmpCompleteSync;
        final int _tmp;
        // completeSync was written as 1 or 0. Any nonzero value reads back as true, so 2 becomes
        // true and 0 becomes false.
        _tmp = _cursor.getInt(_cursorIndexOfCompleteSync);
        _tmpCompleteSync = _tmp != 0;
        _item = new GlobalSearchDocumentDaoData(_tmpFileName,_tmpDocumentKey,_tmpDocumentType,_tmpLastPageIndex,_tmpDate,_tmpCompleteSync);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // release() returns the query statement once its cursor has been closed.
      _statement.release();
    }
  }

  /**
   * Reads every page row outside a transaction, in no defined order. Each blackListCheck string is
   * converted back into a SaveMode, and a string the converter does not know throws
   * IllegalArgumentException, so no list is returned.
   */
  @Override
  public ArrayList<GlobalSearchPageDaoData> getAllPages() {
    final String _sql = "SELECT * FROM global_page";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfCombinationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "combinationKey");
      final int _cursorIndexOfPageKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pageKey");
      final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
      final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
      final int _cursorIndexOfBlackListCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "blackListCheck");
      final ArrayList<GlobalSearchPageDaoData> _result = new ArrayList<GlobalSearchPageDaoData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GlobalSearchPageDaoData _item;
        final String _tmpCombinationKey;
        if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
          _tmpCombinationKey = null;
        } else {
          _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
        }
        final String _tmpPageKey;
        if (_cursor.isNull(_cursorIndexOfPageKey)) {
          _tmpPageKey = null;
        } else {
          _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
        }
        final String _tmpDocumentKey;
        if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
          _tmpDocumentKey = null;
        } else {
          _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
        }
        final int _tmpPageIndex;
        _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
        final SaveMode _tmpBlackListCheck;
        final String _tmp;
        // blackListCheck is read with getString and no isNull test. A NULL column yields null,
        // which stringToSaveType returns as a null SaveMode.
        _tmp = _cursor.getString(_cursorIndexOfBlackListCheck);
        _tmpBlackListCheck = stringToSaveType(_tmp);
        _item = new GlobalSearchPageDaoData(_tmpCombinationKey,_tmpPageKey,_tmpDocumentKey,_tmpPageIndex,_tmpBlackListCheck);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one document by exact documentKey equality. A null key binds NULL, which matches
   * nothing, so the result is null. Unlike getPage, this single-row read runs without a
   * transaction.
   */
  @Override
  public GlobalSearchDocumentDaoData getDocument(final String documentKey) {
    final String _sql = "SELECT * FROM global_document WHERE documentKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (documentKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, documentKey);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
      final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "documentType");
      final int _cursorIndexOfLastPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPageIndex");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfCompleteSync = CursorUtil.getColumnIndexOrThrow(_cursor, "completeSync");
      final GlobalSearchDocumentDaoData _result;
      // moveToFirst returns false for an empty result, which leads to the null return. If several
      // rows share the key, only the first is converted.
      if (_cursor.moveToFirst()) {
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final String _tmpDocumentKey;
        if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
          _tmpDocumentKey = null;
        } else {
          _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
        }
        final int _tmpDocumentType;
        _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
        final int _tmpLastPageIndex;
        _tmpLastPageIndex = _cursor.getInt(_cursorIndexOfLastPageIndex);
        final double _tmpDate;
        _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
        final boolean _tmpCompleteSync;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleteSync);
        _tmpCompleteSync = _tmp != 0;
        _result = new GlobalSearchDocumentDaoData(_tmpFileName,_tmpDocumentKey,_tmpDocumentType,_tmpLastPageIndex,_tmpDate,_tmpCompleteSync);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one page by exact combinationKey and returns null when none matches; if several rows
   * match, only the first is converted. Unlike getDocument, the single query is wrapped in a
   * transaction.
   */
  @Override
  public GlobalSearchPageDaoData getPage(final String combinationKey_) {
    final String _sql = "SELECT * FROM global_page WHERE combinationKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (combinationKey_ == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, combinationKey_);
    }
    database.assertNotSuspendingTransaction();
    // The transaction is begun after binding and before the query. The nested finally blocks close
    // the cursor and release the query first and end the transaction last, so the cursor is gone
    // before the transaction finishes.
    database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, false, null);
      try {
        final int _cursorIndexOfCombinationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "combinationKey");
        final int _cursorIndexOfPageKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pageKey");
        final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
        final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
        final int _cursorIndexOfBlackListCheck = CursorUtil.getColumnIndexOrThrow(_cursor, "blackListCheck");
        final GlobalSearchPageDaoData _result;
        if (_cursor.moveToFirst()) {
          final String _tmpCombinationKey;
          if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
            _tmpCombinationKey = null;
          } else {
            _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
          }
          final String _tmpPageKey;
          if (_cursor.isNull(_cursorIndexOfPageKey)) {
            _tmpPageKey = null;
          } else {
            _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
          }
          final String _tmpDocumentKey;
          if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
            _tmpDocumentKey = null;
          } else {
            _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
          }
          final int _tmpPageIndex;
          _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
          final SaveMode _tmpBlackListCheck;
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfBlackListCheck);
          _tmpBlackListCheck = stringToSaveType(_tmp);
          _result = new GlobalSearchPageDaoData(_tmpCombinationKey,_tmpPageKey,_tmpDocumentKey,_tmpPageIndex,_tmpBlackListCheck);
        } else {
          _result = null;
        }
        // setTransactionSuccessful() is reached only after a successful read. If the read fails, the transaction is ended
        // without being marked successful.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns one SearchContentHolder per content row of the document, sorted by pageIndex
   * ascending; rows with the same pageIndex have no defined order among themselves. A null
   * documentKey matches no row and gives an empty list. The main query and the relation queries
   * made by the attach methods run in one transaction, so they all read the same state of the
   * tables.
   */
  @Override
  public ArrayList<SearchContentHolder> getContentsByDocumentKey(final String documentKey_) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? ORDER BY pageIndex ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (documentKey_ == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, documentKey_);
    }
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The third argument is true here, unlike in the single-table reads, which allows DBUtil to
      // copy the rows before handing back the cursor. This cursor is walked twice, with other
      // queries run between the two passes.
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentIndex");
        final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
        // These maps link each distinct key to a list that starts out empty. ArrayMap keeps its
        // entries in arrays indexed from 0 to size minus 1, which the batching in the attach
        // methods walks with keyAt and valueAt.
        final ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final ArrayMap<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new ArrayMap<String, ArrayList<GlobalSearchPageDaoData>>();
        // The first pass registers each distinct non-null documentKey and combinationKey once. For
        // example, 40 rows sharing one documentKey and carrying 3 distinct combinationKeys yield
        // one document entry and three page entries.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfDocumentKey);
            ArrayList<GlobalSearchDocumentDaoData> _tmpRelation = _collectionDocument.getOrDefault(_tmpKey, null);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<GlobalSearchDocumentDaoData>();
              _collectionDocument.put(_tmpKey, _tmpRelation);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfCombinationKey);
            ArrayList<GlobalSearchPageDaoData> _tmpRelation_1 = _collectionPage.getOrDefault(_tmpKey_1, null);
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<GlobalSearchPageDaoData>();
              _collectionPage.put(_tmpKey_1, _tmpRelation_1);
            }
          }
        }
        // moveToPosition(-1) puts the cursor before the first row so the second loop's moveToNext
        // starts again at row 0. Without it the second pass would find no rows.
        _cursor.moveToPosition(-1);
        // Each attach call runs one IN query per batch of up to 999 keys and appends the matching
        // global_document or global_page rows into the lists registered above.
        attachDocumentsToKeys(_collectionDocument);
        attachPagesToKeys(_collectionPage);
        final ArrayList<SearchContentHolder> _result = new ArrayList<SearchContentHolder>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SearchContentHolder _item;
          final GlobalSearchContentDaoData _tmpContentItem;
          // A content object is built unless all nine columns of the row are NULL, in which case
          // the holder's content stays null.
          if (_cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfDocumentKey) && _cursor.isNull(_cursorIndexOfPageKey) && _cursor.isNull(_cursorIndexOfCombinationKey) && _cursor.isNull(_cursorIndexOfDocumentType) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfContentIndex) && _cursor.isNull(_cursorIndexOfUId)) {
            _tmpContentItem = null;
          } else {
            final SearchResultType _tmpContentType;
            final String _tmp;
            // contentType is read with getString and converted back to the enum. NULL gives a null
            // type, while a string outside the four names handled by stringToContentType throws
            // IllegalArgumentException and abandons the whole read.
            _tmp = _cursor.getString(_cursorIndexOfContentType);
            _tmpContentType = stringToContentType(_tmp);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpDocumentKey_1;
            if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
              _tmpDocumentKey_1 = null;
            } else {
              _tmpDocumentKey_1 = _cursor.getString(_cursorIndexOfDocumentKey);
            }
            final String _tmpPageKey;
            if (_cursor.isNull(_cursorIndexOfPageKey)) {
              _tmpPageKey = null;
            } else {
              _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
            }
            final String _tmpCombinationKey;
            if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
              _tmpCombinationKey = null;
            } else {
              _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
            }
            // The integer columns have no null branch, so a NULL documentType, pageIndex,
            // contentIndex or uId arrives as 0.
            final int _tmpDocumentType;
            _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final int _tmpContentIndex;
            _tmpContentIndex = _cursor.getInt(_cursorIndexOfContentIndex);
            final int _tmpUId;
            _tmpUId = _cursor.getInt(_cursorIndexOfUId);
            _tmpContentItem = new GlobalSearchContentDaoData(_tmpContentType,_tmpContent,_tmpDocumentKey_1,_tmpPageKey,_tmpCombinationKey,_tmpDocumentType,_tmpPageIndex,_tmpContentIndex,_tmpUId);
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection;
          final String _tmpKey_2;
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            _tmpKey_2 = _cursor.getString(_cursorIndexOfDocumentKey);
            _tmpDocumentCollection = _collectionDocument.getOrDefault(_tmpKey_2, null);
          } else {
            _tmpDocumentCollection = null;
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection_1;
          if (_tmpDocumentCollection == null) {
            _tmpDocumentCollection_1 = new ArrayList<GlobalSearchDocumentDaoData>();
          } else {
            _tmpDocumentCollection_1 = _tmpDocumentCollection;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection;
          final String _tmpKey_3;
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            _tmpKey_3 = _cursor.getString(_cursorIndexOfCombinationKey);
            _tmpPageCollection = _collectionPage.getOrDefault(_tmpKey_3, null);
          } else {
            _tmpPageCollection = null;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection_1;
          if (_tmpPageCollection == null) {
            _tmpPageCollection_1 = new ArrayList<GlobalSearchPageDaoData>();
          } else {
            _tmpPageCollection_1 = _tmpPageCollection;
          }
          // Each cursor row yields exactly one holder, added in cursor order, so the result size
          // equals the number of rows found.
          _item = new SearchContentHolder();
          _item.content = _tmpContentItem;
          _result.add(_item);
        }
        // The transaction is marked successful only after both passes and both attach calls
        // finish. An exception before this point ends the transaction unmarked, and the finally
        // blocks still close the cursor and release the query.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns the content rows for one combinationKey whose type and text equal the arguments. The
   * comparison uses SQL =, so the whole content string must match, not just part of it, and a null
   * in any argument matches nothing. The two-pass building and relation steps are those of
   * getContentsByDocumentKey, but there is no ORDER BY, so result order is not defined.
   */
  @Override
  public ArrayList<SearchContentHolder> getContentsByPage(
      final String combinationKey_, final SearchResultType contentType,
      final String content_) {
    final String _sql = "SELECT * FROM global_content WHERE combinationKey = ? AND contentType = ? AND content = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    if (combinationKey_ == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, combinationKey_);
    }
    if (contentType == null) {
      _statement.bindNull(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      // The type is converted with the same function the insert adapter uses, so the string
      // compared here is the one that was stored.
      _statement.bindString(2, _tmp);
    }
    if (content_ == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, content_);
    }
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The copy-allowed query is walked once to collect keys, rewound, and walked again to build
      // the holders, with the attach queries run in between.
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentIndex");
        final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
        final ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final ArrayMap<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new ArrayMap<String, ArrayList<GlobalSearchPageDaoData>>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfDocumentKey);
            ArrayList<GlobalSearchDocumentDaoData> _tmpRelation = _collectionDocument.getOrDefault(_tmpKey, null);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<GlobalSearchDocumentDaoData>();
              _collectionDocument.put(_tmpKey, _tmpRelation);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfCombinationKey);
            ArrayList<GlobalSearchPageDaoData> _tmpRelation_1 = _collectionPage.getOrDefault(_tmpKey_1, null);
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<GlobalSearchPageDaoData>();
              _collectionPage.put(_tmpKey_1, _tmpRelation_1);
            }
          }
        }
        // Without this rewind, the building loop below would start past the last row and return an
        // empty list even though the attach queries had already run.
        _cursor.moveToPosition(-1);
        attachDocumentsToKeys(_collectionDocument);
        attachPagesToKeys(_collectionPage);
        final ArrayList<SearchContentHolder> _result = new ArrayList<SearchContentHolder>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SearchContentHolder _item;
          final GlobalSearchContentDaoData _tmpContentItem;
          if (_cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfDocumentKey) && _cursor.isNull(_cursorIndexOfPageKey) && _cursor.isNull(_cursorIndexOfCombinationKey) && _cursor.isNull(_cursorIndexOfDocumentType) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfContentIndex) && _cursor.isNull(_cursorIndexOfUId)) {
            _tmpContentItem = null;
          } else {
            final SearchResultType _tmpContentType;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfContentType);
            // An unknown contentType string throws IllegalArgumentException here. The finally
            // blocks then close the cursor, release the query and end the transaction without
            // marking it successful.
            _tmpContentType = stringToContentType(_tmp_1);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpDocumentKey;
            if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
              _tmpDocumentKey = null;
            } else {
              _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
            }
            final String _tmpPageKey;
            if (_cursor.isNull(_cursorIndexOfPageKey)) {
              _tmpPageKey = null;
            } else {
              _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
            }
            final String _tmpCombinationKey;
            if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
              _tmpCombinationKey = null;
            } else {
              _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
            }
            final int _tmpDocumentType;
            _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final int _tmpContentIndex;
            _tmpContentIndex = _cursor.getInt(_cursorIndexOfContentIndex);
            final int _tmpUId;
            _tmpUId = _cursor.getInt(_cursorIndexOfUId);
            _tmpContentItem = new GlobalSearchContentDaoData(_tmpContentType,_tmpContent,_tmpDocumentKey,_tmpPageKey,_tmpCombinationKey,_tmpDocumentType,_tmpPageIndex,_tmpContentIndex,_tmpUId);
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection;
          final String _tmpKey_2;
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            _tmpKey_2 = _cursor.getString(_cursorIndexOfDocumentKey);
            _tmpDocumentCollection = _collectionDocument.getOrDefault(_tmpKey_2, null);
          } else {
            _tmpDocumentCollection = null;
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection_1;
          if (_tmpDocumentCollection == null) {
            _tmpDocumentCollection_1 = new ArrayList<GlobalSearchDocumentDaoData>();
          } else {
            _tmpDocumentCollection_1 = _tmpDocumentCollection;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection;
          final String _tmpKey_3;
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            _tmpKey_3 = _cursor.getString(_cursorIndexOfCombinationKey);
            _tmpPageCollection = _collectionPage.getOrDefault(_tmpKey_3, null);
          } else {
            _tmpPageCollection = null;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection_1;
          if (_tmpPageCollection == null) {
            _tmpPageCollection_1 = new ArrayList<GlobalSearchPageDaoData>();
          } else {
            _tmpPageCollection_1 = _tmpPageCollection;
          }
          _item = new SearchContentHolder();
          _item.content = _tmpContentItem;
          _result.add(_item);
        }
        // This is reached only after every row has been converted, so a partly built result is
        // never committed as a successful transaction.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns every content row of one type within one document, in no defined order. For
   * documentKey "d" and PdfText, the bound arguments are "d" and "PdfText", the name produced by
   * contentTypeToString. A null in either argument matches no row and gives an empty list.
   */
  @Override
  public ArrayList<SearchContentHolder> getContentsByType(final String documentKey,
      final SearchResultType contentType) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? AND contentType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (documentKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, documentKey);
    }
    if (contentType == null) {
      _statement.bindNull(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      _statement.bindString(2, _tmp);
    }
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // As in the other content reads, copying is allowed because the cursor is read twice around
      // the attach queries.
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentIndex");
        final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
        final ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final ArrayMap<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new ArrayMap<String, ArrayList<GlobalSearchPageDaoData>>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfDocumentKey);
            ArrayList<GlobalSearchDocumentDaoData> _tmpRelation = _collectionDocument.getOrDefault(_tmpKey, null);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<GlobalSearchDocumentDaoData>();
              _collectionDocument.put(_tmpKey, _tmpRelation);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfCombinationKey);
            ArrayList<GlobalSearchPageDaoData> _tmpRelation_1 = _collectionPage.getOrDefault(_tmpKey_1, null);
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<GlobalSearchPageDaoData>();
              _collectionPage.put(_tmpKey_1, _tmpRelation_1);
            }
          }
        }
        // After this rewind, the second loop below revisits every row from the first, building one
        // holder per row.
        _cursor.moveToPosition(-1);
        attachDocumentsToKeys(_collectionDocument);
        attachPagesToKeys(_collectionPage);
        final ArrayList<SearchContentHolder> _result = new ArrayList<SearchContentHolder>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SearchContentHolder _item;
          final GlobalSearchContentDaoData _tmpContentItem;
          if (_cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfDocumentKey) && _cursor.isNull(_cursorIndexOfPageKey) && _cursor.isNull(_cursorIndexOfCombinationKey) && _cursor.isNull(_cursorIndexOfDocumentType) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfContentIndex) && _cursor.isNull(_cursorIndexOfUId)) {
            _tmpContentItem = null;
          } else {
            final SearchResultType _tmpContentType;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfContentType);
            _tmpContentType = stringToContentType(_tmp_1);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpDocumentKey;
            if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
              _tmpDocumentKey = null;
            } else {
              _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
            }
            final String _tmpPageKey;
            if (_cursor.isNull(_cursorIndexOfPageKey)) {
              _tmpPageKey = null;
            } else {
              _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
            }
            final String _tmpCombinationKey;
            if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
              _tmpCombinationKey = null;
            } else {
              _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
            }
            final int _tmpDocumentType;
            _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final int _tmpContentIndex;
            _tmpContentIndex = _cursor.getInt(_cursorIndexOfContentIndex);
            final int _tmpUId;
            _tmpUId = _cursor.getInt(_cursorIndexOfUId);
            _tmpContentItem = new GlobalSearchContentDaoData(_tmpContentType,_tmpContent,_tmpDocumentKey,_tmpPageKey,_tmpCombinationKey,_tmpDocumentType,_tmpPageIndex,_tmpContentIndex,_tmpUId);
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection;
          final String _tmpKey_2;
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            _tmpKey_2 = _cursor.getString(_cursorIndexOfDocumentKey);
            _tmpDocumentCollection = _collectionDocument.getOrDefault(_tmpKey_2, null);
          } else {
            _tmpDocumentCollection = null;
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection_1;
          if (_tmpDocumentCollection == null) {
            _tmpDocumentCollection_1 = new ArrayList<GlobalSearchDocumentDaoData>();
          } else {
            _tmpDocumentCollection_1 = _tmpDocumentCollection;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection;
          final String _tmpKey_3;
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            _tmpKey_3 = _cursor.getString(_cursorIndexOfCombinationKey);
            _tmpPageCollection = _collectionPage.getOrDefault(_tmpKey_3, null);
          } else {
            _tmpPageCollection = null;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection_1;
          if (_tmpPageCollection == null) {
            _tmpPageCollection_1 = new ArrayList<GlobalSearchPageDaoData>();
          } else {
            _tmpPageCollection_1 = _tmpPageCollection;
          }
          _item = new SearchContentHolder();
          _item.content = _tmpContentItem;
          _result.add(_item);
        }
        // Rows are committed as a successful read only after every holder is built, the same order
        // the other content reads follow.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Narrows getContentsByType further by the integer documentType column, and all three conditions
   * must hold. A null documentKey or contentType matches nothing, while documentType cannot be
   * null and is bound as a number.
   */
  @Override
  public ArrayList<SearchContentHolder> getContentsByTypeAndDocumentType(final String documentKey_,
      final SearchResultType contentType, final int documentType_) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? AND contentType = ? AND documentType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    if (documentKey_ == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, documentKey_);
    }
    if (contentType == null) {
      _statement.bindNull(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      _statement.bindString(2, _tmp);
    }
    // The int is widened to long for binding, and SQLite compares it with the stored integer
    // documentType.
    _statement.bindLong(3, documentType_);
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentIndex");
        final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
        final ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final ArrayMap<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new ArrayMap<String, ArrayList<GlobalSearchPageDaoData>>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfDocumentKey);
            ArrayList<GlobalSearchDocumentDaoData> _tmpRelation = _collectionDocument.getOrDefault(_tmpKey, null);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<GlobalSearchDocumentDaoData>();
              _collectionDocument.put(_tmpKey, _tmpRelation);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfCombinationKey);
            ArrayList<GlobalSearchPageDaoData> _tmpRelation_1 = _collectionPage.getOrDefault(_tmpKey_1, null);
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<GlobalSearchPageDaoData>();
              _collectionPage.put(_tmpKey_1, _tmpRelation_1);
            }
          }
        }
        _cursor.moveToPosition(-1);
        attachDocumentsToKeys(_collectionDocument);
        attachPagesToKeys(_collectionPage);
        final ArrayList<SearchContentHolder> _result = new ArrayList<SearchContentHolder>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SearchContentHolder _item;
          final GlobalSearchContentDaoData _tmpContentItem;
          if (_cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfDocumentKey) && _cursor.isNull(_cursorIndexOfPageKey) && _cursor.isNull(_cursorIndexOfCombinationKey) && _cursor.isNull(_cursorIndexOfDocumentType) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfContentIndex) && _cursor.isNull(_cursorIndexOfUId)) {
            _tmpContentItem = null;
          } else {
            final SearchResultType _tmpContentType;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfContentType);
            _tmpContentType = stringToContentType(_tmp_1);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpDocumentKey;
            if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
              _tmpDocumentKey = null;
            } else {
              _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
            }
            final String _tmpPageKey;
            if (_cursor.isNull(_cursorIndexOfPageKey)) {
              _tmpPageKey = null;
            } else {
              _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
            }
            final String _tmpCombinationKey;
            if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
              _tmpCombinationKey = null;
            } else {
              _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
            }
            final int _tmpDocumentType;
            _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final int _tmpContentIndex;
            _tmpContentIndex = _cursor.getInt(_cursorIndexOfContentIndex);
            final int _tmpUId;
            _tmpUId = _cursor.getInt(_cursorIndexOfUId);
            _tmpContentItem = new GlobalSearchContentDaoData(_tmpContentType,_tmpContent,_tmpDocumentKey,_tmpPageKey,_tmpCombinationKey,_tmpDocumentType,_tmpPageIndex,_tmpContentIndex,_tmpUId);
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection;
          final String _tmpKey_2;
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            _tmpKey_2 = _cursor.getString(_cursorIndexOfDocumentKey);
            _tmpDocumentCollection = _collectionDocument.getOrDefault(_tmpKey_2, null);
          } else {
            _tmpDocumentCollection = null;
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection_1;
          if (_tmpDocumentCollection == null) {
            _tmpDocumentCollection_1 = new ArrayList<GlobalSearchDocumentDaoData>();
          } else {
            _tmpDocumentCollection_1 = _tmpDocumentCollection;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection;
          final String _tmpKey_3;
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            _tmpKey_3 = _cursor.getString(_cursorIndexOfCombinationKey);
            _tmpPageCollection = _collectionPage.getOrDefault(_tmpKey_3, null);
          } else {
            _tmpPageCollection = null;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection_1;
          if (_tmpPageCollection == null) {
            _tmpPageCollection_1 = new ArrayList<GlobalSearchPageDaoData>();
          } else {
            _tmpPageCollection_1 = _tmpPageCollection;
          }
          _item = new SearchContentHolder();
          _item.content = _tmpContentItem;
          _result.add(_item);
        }
        // The transaction is marked successful only after the second pass has built every holder.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * The parameter order is reversed from the placeholders: documentType_ comes first in the
   * signature but binds to the second placeholder, and documentKey_ binds to the first. A call
   * getContentsByDocumentType(2, "d") runs WHERE documentKey = 'd' AND documentType = 2.
   */
  @Override
  public ArrayList<SearchContentHolder> getContentsByDocumentType(final int documentType_,
      final String documentKey_) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? AND documentType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (documentKey_ == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, documentKey_);
    }
    // documentType_ is bound with bindLong and has no null branch; a null documentKey_ still makes
    // the whole query match nothing.
    _statement.bindLong(2, documentType_);
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfDocumentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = CursorUtil.getColumnIndexOrThrow(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = CursorUtil.getColumnIndexOrThrow(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "contentIndex");
        final int _cursorIndexOfUId = CursorUtil.getColumnIndexOrThrow(_cursor, "uId");
        final ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final ArrayMap<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new ArrayMap<String, ArrayList<GlobalSearchPageDaoData>>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfDocumentKey);
            ArrayList<GlobalSearchDocumentDaoData> _tmpRelation = _collectionDocument.getOrDefault(_tmpKey, null);
            if (_tmpRelation == null) {
              _tmpRelation = new ArrayList<GlobalSearchDocumentDaoData>();
              _collectionDocument.put(_tmpKey, _tmpRelation);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfCombinationKey);
            ArrayList<GlobalSearchPageDaoData> _tmpRelation_1 = _collectionPage.getOrDefault(_tmpKey_1, null);
            if (_tmpRelation_1 == null) {
              _tmpRelation_1 = new ArrayList<GlobalSearchPageDaoData>();
              _collectionPage.put(_tmpKey_1, _tmpRelation_1);
            }
          }
        }
        // Rewinding here lets the second pass build holders from the same rows whose keys were
        // just collected.
        _cursor.moveToPosition(-1);
        attachDocumentsToKeys(_collectionDocument);
        attachPagesToKeys(_collectionPage);
        final ArrayList<SearchContentHolder> _result = new ArrayList<SearchContentHolder>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SearchContentHolder _item;
          final GlobalSearchContentDaoData _tmpContentItem;
          if (_cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfDocumentKey) && _cursor.isNull(_cursorIndexOfPageKey) && _cursor.isNull(_cursorIndexOfCombinationKey) && _cursor.isNull(_cursorIndexOfDocumentType) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfContentIndex) && _cursor.isNull(_cursorIndexOfUId)) {
            _tmpContentItem = null;
          } else {
            final SearchResultType _tmpContentType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfContentType);
            _tmpContentType = stringToContentType(_tmp);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpDocumentKey;
            if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
              _tmpDocumentKey = null;
            } else {
              _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
            }
            final String _tmpPageKey;
            if (_cursor.isNull(_cursorIndexOfPageKey)) {
              _tmpPageKey = null;
            } else {
              _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
            }
            final String _tmpCombinationKey;
            if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
              _tmpCombinationKey = null;
            } else {
              _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
            }
            final int _tmpDocumentType;
            _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final int _tmpContentIndex;
            _tmpContentIndex = _cursor.getInt(_cursorIndexOfContentIndex);
            final int _tmpUId;
            _tmpUId = _cursor.getInt(_cursorIndexOfUId);
            _tmpContentItem = new GlobalSearchContentDaoData(_tmpContentType,_tmpContent,_tmpDocumentKey,_tmpPageKey,_tmpCombinationKey,_tmpDocumentType,_tmpPageIndex,_tmpContentIndex,_tmpUId);
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection;
          final String _tmpKey_2;
          if (!_cursor.isNull(_cursorIndexOfDocumentKey)) {
            _tmpKey_2 = _cursor.getString(_cursorIndexOfDocumentKey);
            _tmpDocumentCollection = _collectionDocument.getOrDefault(_tmpKey_2, null);
          } else {
            _tmpDocumentCollection = null;
          }
          final ArrayList<GlobalSearchDocumentDaoData> _tmpDocumentCollection_1;
          if (_tmpDocumentCollection == null) {
            _tmpDocumentCollection_1 = new ArrayList<GlobalSearchDocumentDaoData>();
          } else {
            _tmpDocumentCollection_1 = _tmpDocumentCollection;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection;
          final String _tmpKey_3;
          if (!_cursor.isNull(_cursorIndexOfCombinationKey)) {
            _tmpKey_3 = _cursor.getString(_cursorIndexOfCombinationKey);
            _tmpPageCollection = _collectionPage.getOrDefault(_tmpKey_3, null);
          } else {
            _tmpPageCollection = null;
          }
          final ArrayList<GlobalSearchPageDaoData> _tmpPageCollection_1;
          if (_tmpPageCollection == null) {
            _tmpPageCollection_1 = new ArrayList<GlobalSearchPageDaoData>();
          } else {
            _tmpPageCollection_1 = _tmpPageCollection;
          }
          _item = new SearchContentHolder();
          _item.content = _tmpContentItem;
          _result.add(_item);
        }
        // The transaction is marked successful only after both passes finish, so any failure above
        // ends it unmarked.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Fills the lists in the given map with the global_document rows whose documentKey is one of the
   * map's keys. The lists are the caller's own objects, so the results show up in the caller's map
   * without a return value, and keys with no matching row keep an empty list. When called from the
   * content reads, it runs inside the caller's transaction.
   */
  public final void attachDocumentsToKeys(
      final ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>> _map) {
    final Set<String> _keySet = _map.keySet();
    // An empty key set returns before any SQL is built, so no query with an empty IN list is run.
    if (_keySet.isEmpty()) {
      return;
    }
    // Large key sets are queried recursively in batches of 999 keys
    if (_map.size() > 999) {
      ArrayMapBatch:
      {
      }
      // Keys are copied in index order into a fresh inner map, flushed every 999 entries, and the
      // rest go out after the loop. For 2,500 keys that means calls with 999, 999 and 502 keys.
      // The inner maps hold the same list objects as _map, so each call fills the caller's lists.
      // Since no batch exceeds 999 keys, the recursion is one level deep and stays within SQLite's
      // long-standing default of 999 bound parameters.
      final int _size = _map.size();
      ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>> _tmpInnerMap = new ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>>(999);
      int _tmpIndex = 0;
      int _tmpIndex_1 = 0;
      while (_tmpIndex < _size) {
        _tmpInnerMap.put(_map.keyAt(_tmpIndex), _map.valueAt(_tmpIndex));
        _tmpIndex++;
        _tmpIndex_1++;
        if (_tmpIndex_1 == 999) {
          attachDocumentsToKeys(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<GlobalSearchDocumentDaoData>>(999);
          _tmpIndex_1 = 0;
        }
      }
      // A key count that is an exact multiple of 999 leaves _tmpIndex_1 at 0 after the loop, so no
      // empty final batch is sent; 1,998 keys give just the two full batches.
      if(_tmpIndex_1 > 0) {
        attachDocumentsToKeys(_tmpInnerMap);
      }
      return;
    }
    // The columns are named explicitly, so their cursor positions are fixed at 0 to 5. The
    // hard-coded indexes below depend on that order, and reordering this list means changing those
    // indexes too.
    final StringBuilder _stringBuilder = new StringBuilder("SELECT `fileName`,`documentKey`,`documentType`,`lastPageIndex`,`date`,`completeSync` FROM `global_document` WHERE `documentKey` IN (");
    final int _inputSize = _keySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // There is one placeholder per key; appendPlaceholders writes them comma-separated, so 3 keys
    // give IN (?,?,?) with three arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Arguments are bound from index 1 in the key set's iteration order. That order does not
    // matter for IN, only that the count equals _argCount.
    for (String _item : _keySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // This query starts no transaction of its own, so it runs within whatever transaction the
    // caller has open.
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing when the column is absent. In that case
      // nothing is attached, and the finally block still closes the cursor.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "documentKey");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfFileName = 0;
      final int _cursorIndexOfDocumentKey = 1;
      final int _cursorIndexOfDocumentType = 2;
      final int _cursorIndexOfLastPageIndex = 3;
      final int _cursorIndexOfDate = 4;
      final int _cursorIndexOfCompleteSync = 5;
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          // A row whose key is not in this batch's map is skipped. A key matched by several rows
          // gets all of them appended, in cursor order.
          final ArrayList<GlobalSearchDocumentDaoData> _tmpRelation = _map.getOrDefault(_tmpKey, null);
          if (_tmpRelation != null) {
            final GlobalSearchDocumentDaoData _item_1;
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpDocumentKey;
            if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
              _tmpDocumentKey = null;
            } else {
              _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
            }
            final int _tmpDocumentType;
            _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
            final int _tmpLastPageIndex;
            _tmpLastPageIndex = _cursor.getInt(_cursorIndexOfLastPageIndex);
            final double _tmpDate;
            _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
            final boolean _tmpCompleteSync;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCompleteSync);
            _tmpCompleteSync = _tmp != 0;
            _item_1 = new GlobalSearchDocumentDaoData(_tmpFileName,_tmpDocumentKey,_tmpDocumentType,_tmpLastPageIndex,_tmpDate,_tmpCompleteSync);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Follows the same procedure as attachDocumentsToKeys for global_page, keyed by combinationKey.
   * An empty map returns at once, more than 999 keys are split into recursive batches, and each
   * batch runs one IN query whose rows are appended to the caller's lists.
   */
  public final void attachPagesToKeys(
      final ArrayMap<String, ArrayList<GlobalSearchPageDaoData>> _map) {
    final Set<String> _keySet = _map.keySet();
    if (_keySet.isEmpty()) {
      return;
    }
    // Large key sets are queried recursively in batches of 999 keys
    if (_map.size() > 999) {
      // For example, 1,000 keys become a batch of 999 inside the loop and a batch of 1 after it,
      // and both reuse the caller's list objects.
      final int _size = _map.size();
      ArrayMap<String, ArrayList<GlobalSearchPageDaoData>> _tmpInnerMap = new ArrayMap<String, ArrayList<GlobalSearchPageDaoData>>(999);
      int _tmpIndex = 0;
      int _tmpIndex_1 = 0;
      while (_tmpIndex < _size) {
        _tmpInnerMap.put(_map.keyAt(_tmpIndex), _map.valueAt(_tmpIndex));
        _tmpIndex++;
        _tmpIndex_1++;
        if (_tmpIndex_1 == 999) {
          attachPagesToKeys(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<GlobalSearchPageDaoData>>(999);
          _tmpIndex_1 = 0;
        }
      }
      if(_tmpIndex_1 > 0) {
        attachPagesToKeys(_tmpInnerMap);
      }
      return;
    }
    // Cursor positions 0 to 4 used below follow this explicit column order.
    final StringBuilder _stringBuilder = new StringBuilder("SELECT `combinationKey`,`pageKey`,`documentKey`,`pageIndex`,`blackListCheck` FROM `global_page` WHERE `combinationKey` IN (");
    final int _inputSize = _keySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _keySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      // A missing combinationKey column returns without attaching anything, and the cursor is
      // still closed by the finally block.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "combinationKey");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfCombinationKey = 0;
      final int _cursorIndexOfPageKey = 1;
      final int _cursorIndexOfDocumentKey = 2;
      final int _cursorIndexOfPageIndex = 3;
      final int _cursorIndexOfBlackListCheck = 4;
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          // Rows for keys outside this batch are ignored, and several rows for one key are all
          // appended to its list.
          final ArrayList<GlobalSearchPageDaoData> _tmpRelation = _map.getOrDefault(_tmpKey, null);
          if (_tmpRelation != null) {
            final GlobalSearchPageDaoData _item_1;
            final String _tmpCombinationKey;
            if (_cursor.isNull(_cursorIndexOfCombinationKey)) {
              _tmpCombinationKey = null;
            } else {
              _tmpCombinationKey = _cursor.getString(_cursorIndexOfCombinationKey);
            }
            final String _tmpPageKey;
            if (_cursor.isNull(_cursorIndexOfPageKey)) {
              _tmpPageKey = null;
            } else {
              _tmpPageKey = _cursor.getString(_cursorIndexOfPageKey);
            }
            final String _tmpDocumentKey;
            if (_cursor.isNull(_cursorIndexOfDocumentKey)) {
              _tmpDocumentKey = null;
            } else {
              _tmpDocumentKey = _cursor.getString(_cursorIndexOfDocumentKey);
            }
            final int _tmpPageIndex;
            _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
            final SaveMode _tmpBlackListCheck;
            final String _tmp;
            // An unrecognised blackListCheck string throws IllegalArgumentException here, which
            // propagates out of the calling content read and ends its transaction unmarked.
            _tmp = _cursor.getString(_cursorIndexOfBlackListCheck);
            _tmpBlackListCheck = stringToSaveType(_tmp);
            _item_1 = new GlobalSearchPageDaoData(_tmpCombinationKey,_tmpPageKey,_tmpDocumentKey,_tmpPageIndex,_tmpBlackListCheck);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Maps each of the six SaveMode constants handled here to a string equal to its name. These
   * strings are what global_page stores in blackListCheck and what stringToSaveType expects back.
   * null returns null, and any other constant throws IllegalArgumentException.
   */
  public static String saveTypeToString(final GlobalSearchDaoImpl dao, final SaveMode _value) {
    // The null check comes first because a switch on a null enum throws NullPointerException.
    if (_value == null) {
      return null;
    }
    switch(_value) {
      case NONE_SAVE: {
        return "NONE_SAVE";
      }
      case NORMAL_SAVE: {
        return "NORMAL_SAVE";
      }
      case NEED_CHECK_FIRST: {
        return "NEED_CHECK_FIRST";
      }
      case NEED_CHECK_LAST: {
        return "NEED_CHECK_LAST";
      }
      case CHECK_BLACKLIST: {
        return "CHECK_BLACKLIST";
      }
      case PASS_BLACKLIST: {
        return "PASS_BLACKLIST";
      }
      // This is reached for any SaveMode constant not listed above, so a new constant in the enum
      // needs a matching case here and in stringToSaveType before pages using it can be written.
      default: {
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
      }
    }
  }

  /**
   * Inverts saveTypeToString with exact, case-sensitive matching, so "normal_save" or "NORMAL_SAVE
   * " with a trailing space throws IllegalArgumentException. A null string, which is what a NULL
   * column reads as, gives a null SaveMode.
   */
  public static SaveMode stringToSaveType(final String _value) {
    if (_value == null) {
      return null;
    }
    // The null check above is required because a switch on a null String throws
    // NullPointerException.
    switch(_value) {
      case "NONE_SAVE": {
        return SaveMode.NONE_SAVE;
      }
      case "NORMAL_SAVE": {
        return SaveMode.NORMAL_SAVE;
      }
      case "NEED_CHECK_FIRST": {
        return SaveMode.NEED_CHECK_FIRST;
      }
      case "NEED_CHECK_LAST": {
        return SaveMode.NEED_CHECK_LAST;
      }
      case "CHECK_BLACKLIST": {
        return SaveMode.CHECK_BLACKLIST;
      }
      case "PASS_BLACKLIST": {
        return SaveMode.PASS_BLACKLIST;
      }
      default: {
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
      }
    }
  }

  /**
   * Converts the four SearchResultType constants handled here to strings equal to their names for
   * the contentType column. The same strings are bound when deleting or querying by type, so
   * writing and filtering agree. null returns null and any other constant throws
   * IllegalArgumentException.
   */
  public static String contentTypeToString(final SearchResultType _value) {
    if (_value == null) {
      return null;
    }
    switch(_value) {
      case Unknown: {
        return "Unknown";
      }
      case PdfText: {
        return "PdfText";
      }
      case PdfAnnotation: {
        return "PdfAnnotation";
      }
      case BelvirixObject: {
        return "BelvirixObject";
      }
      default: {
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
      }
    }
  }

  /**
   * Inverts contentTypeToString when content rows are read back. Matching is exact and
   * case-sensitive, so a stored "pdftext" throws IllegalArgumentException rather than mapping to
   * PdfText. A null string returns null.
   */
  public static SearchResultType stringToContentType(final String _value) {
    if (_value == null) {
      return null;
    }
    switch(_value) {
      case "Unknown": {
        return SearchResultType.Unknown;
      }
      case "PdfText": {
        return SearchResultType.PdfText;
      }
      case "PdfAnnotation": {
        return SearchResultType.PdfAnnotation;
      }
      case "BelvirixObject": {
        return SearchResultType.BelvirixObject;
      }
      default: {
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
      }
    }
  }
}
