package globalsearch;

import android.database.Cursor;

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData;
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData;
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchDocumentDao;
import com.google.android.gms.internal.measurement.b1_2;

import androidx.appcompat.app.j_2;

import app.document.core.SaveMode;
import app.document.core.SearchContentHolder;
import app.document.core.SearchResultType;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data access for the global search tables global_document, global_page and global_content. Every
 * write runs inside its own transaction opened on the shared database object, and every read
 * closes its cursor and releases its statement in a finally block.
 */
public final class GlobalSearchDaoImpl implements GlobalSearchDocumentDao {
  public final d2.q_2 database;

  public final GlobalDocumentInsertAdapter documentInsertAdapter;

  public final GlobalPageInsertAdapter pageInsertAdapter;

  public final GlobalContentInsertAdapter contentInsertAdapter;

  public final GlobalDocumentUpdateAdapter documentUpdateAdapter;

  public final GlobalPageUpdateAdapter pageUpdateAdapter;

  public final DeleteAllDocumentsStatement deleteAllDocumentsStatement;

  public final DeleteDocumentByKeyStatement deleteDocumentByKeyStatement;

  public final ContentDeleteStatement deleteContentStatement;

  /**
   * The adapters and statements are built once here and reused for the lifetime of this object.
   * The page and content adapters take this instance so they can reach the enum-to-string
   * converters.
   */
  public GlobalSearchDaoImpl(final d2.q_2 database) {
    this.database = database;
    this.documentInsertAdapter = new GlobalDocumentInsertAdapter(database);
    this.pageInsertAdapter = new GlobalPageInsertAdapter(this, database);
    this.contentInsertAdapter = new GlobalContentInsertAdapter(this, database);
    this.documentUpdateAdapter = new GlobalDocumentUpdateAdapter(database);
    // The AtomicBoolean created here is discarded straight away and never stored in a field.
    new AtomicBoolean(false);
    this.pageUpdateAdapter = new GlobalPageUpdateAdapter(this, database);
    this.deleteAllDocumentsStatement = new DeleteAllDocumentsStatement(database);
    this.deleteDocumentByKeyStatement = new DeleteDocumentByKeyStatement(database);
    new AtomicBoolean(false);
    this.deleteContentStatement = new ContentDeleteStatement(database);
  }

  @Override
  public void insertDocument(final GlobalSearchDocumentDaoData document_) {
    // Each write method follows the same order: b() first, then c() opens the transaction, then
    // the write runs, then m() marks the transaction successful. i() in the finally block ends the
    // transaction. If the write throws, m() is skipped, so ending the transaction does not keep
    // the change.
    database.b();
    database.c();
    try {
      documentInsertAdapter.g(document_);
      database.m();
    } finally {
      database.i();
    }
  }

  @Override
  public void updatePage(final GlobalSearchPageDaoData page_) {
    database.b();
    database.c();
    try {
      pageUpdateAdapter.e(page_);
      database.m();
    } finally {
      database.i();
    }
  }

  @Override
  public void insertPage(final GlobalSearchPageDaoData page_) {
    database.b();
    database.c();
    try {
      pageInsertAdapter.g(page_);
      database.m();
    } finally {
      database.i();
    }
  }

  @Override
  public void insertContent(final GlobalSearchContentDaoData content_) {
    database.b();
    database.c();
    try {
      contentInsertAdapter.g(content_);
      database.m();
    } finally {
      database.i();
    }
  }

  @Override
  public void updateDocument(final GlobalSearchDocumentDaoData document_) {
    database.b();
    database.c();
    try {
      documentUpdateAdapter.e(document_);
      database.m();
    } finally {
      database.i();
    }
  }

  @Override
  public void deleteContentsByType(final String combinationKey, final SearchResultType contentType) {
    database.b();
    // The pooled statement is acquired before any values are bound. It must be handed back through
    // c() in the finally block, even when the delete fails.
    final i2.e_2 statement = deleteContentStatement.a();
    if (combinationKey == null) {
      statement.q1(1);
    } else {
      // Parameters are bound before the transaction is opened; only execution runs inside it.
      statement.Q(1, combinationKey);
    }
    if (contentType == null) {
      statement.q1(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      statement.Q(2, _tmp);
    }
    database.c();
    try {
      statement.V();
      database.m();
    } finally {
      database.i();
      deleteContentStatement.c(statement);
    }
  }

  @Override
  public void deleteDocument(final String documentKey) {
    database.b();
    final i2.e_2 statement = deleteDocumentByKeyStatement.a();
    if (documentKey == null) {
      statement.q1(1);
    } else {
      statement.Q(1, documentKey);
    }
    database.c();
    try {
      statement.V();
      database.m();
    } finally {
      database.i();
      deleteDocumentByKeyStatement.c(statement);
    }
  }

  @Override
  public void deleteAll() {
    database.b();
    final i2.e_2 statement = deleteAllDocumentsStatement.a();
    database.c();
    try {
      statement.V();
      database.m();
    } finally {
      database.i();
      deleteAllDocumentsStatement.c(statement);
    }
  }

  @Override
  public ArrayList<GlobalSearchDocumentDaoData> getAllDocuments() {
    final String _sql = "SELECT * FROM global_document";
    // The first argument is the number of bind parameters; this query has none.
    final d2.s_2 _statement = d2.s_2.c(0, _sql);
    database.b();
    final Cursor _cursor = f2.c_2.a(database, _statement, false);
    try {
      final int _cursorIndexOfFileName = f2.b_2.b(_cursor, "fileName");
      final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
      final int _cursorIndexOfDocumentType = f2.b_2.b(_cursor, "documentType");
      final int _cursorIndexOfLastPageIndex = f2.b_2.b(_cursor, "lastPageIndex");
      final int _cursorIndexOfDate = f2.b_2.b(_cursor, "date");
      final int _cursorIndexOfCompleteSync = f2.b_2.b(_cursor, "completeSync");
      final ArrayList<GlobalSearchDocumentDaoData> _result = new ArrayList<GlobalSearchDocumentDaoData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GlobalSearchDocumentDaoData _item;
        final String _tmpFileName;
        // Text columns are checked for NULL before reading, so a NULL stays null instead of being
        // read as a string.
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
        // Numeric columns are read directly, so a NULL in them comes back as 0.
        _tmpDocumentType = _cursor.getInt(_cursorIndexOfDocumentType);
        final int _tmpLastPageIndex;
        _tmpLastPageIndex = _cursor.getInt(_cursorIndexOfLastPageIndex);
        final double _tmpDate;
        _tmpDate = _cursor.getDouble(_cursorIndexOfDate);
        final boolean _tmpCompleteSync;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCompleteSync);
        // completeSync is stored as an integer. Any value other than 0 reads as true.
        _tmpCompleteSync = _tmp != 0;
        _item = new GlobalSearchDocumentDaoData(_tmpFileName,_tmpDocumentKey,_tmpDocumentType,_tmpLastPageIndex,_tmpDate,_tmpCompleteSync);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // f() releases the query statement once its cursor has been closed.
      _statement.f();
    }
  }

  @Override
  public ArrayList<GlobalSearchPageDaoData> getAllPages() {
    final String _sql = "SELECT * FROM global_page";
    final d2.s_2 _statement = d2.s_2.c(0, _sql);
    database.b();
    final Cursor _cursor = f2.c_2.a(database, _statement, false);
    try {
      final int _cursorIndexOfCombinationKey = f2.b_2.b(_cursor, "combinationKey");
      final int _cursorIndexOfPageKey = f2.b_2.b(_cursor, "pageKey");
      final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
      final int _cursorIndexOfPageIndex = f2.b_2.b(_cursor, "pageIndex");
      final int _cursorIndexOfBlackListCheck = f2.b_2.b(_cursor, "blackListCheck");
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
        _tmp = _cursor.getString(_cursorIndexOfBlackListCheck);
        _tmpBlackListCheck = stringToSaveType(_tmp);
        _item = new GlobalSearchPageDaoData(_tmpCombinationKey,_tmpPageKey,_tmpDocumentKey,_tmpPageIndex,_tmpBlackListCheck);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.f();
    }
  }

  @Override
  public GlobalSearchDocumentDaoData getDocument(final String documentKey) {
    final String _sql = "SELECT * FROM global_document WHERE documentKey = ?";
    final d2.s_2 _statement = d2.s_2.c(1, _sql);
    if (documentKey == null) {
      // A null key binds NULL, and "= NULL" matches no row, so a null documentKey returns null.
      _statement.q1(1);
    } else {
      _statement.Q(1, documentKey);
    }
    database.b();
    final Cursor _cursor = f2.c_2.a(database, _statement, false);
    try {
      final int _cursorIndexOfFileName = f2.b_2.b(_cursor, "fileName");
      final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
      final int _cursorIndexOfDocumentType = f2.b_2.b(_cursor, "documentType");
      final int _cursorIndexOfLastPageIndex = f2.b_2.b(_cursor, "lastPageIndex");
      final int _cursorIndexOfDate = f2.b_2.b(_cursor, "date");
      final int _cursorIndexOfCompleteSync = f2.b_2.b(_cursor, "completeSync");
      final GlobalSearchDocumentDaoData _result;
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
      _statement.f();
    }
  }

  @Override
  public GlobalSearchPageDaoData getPage(final String combinationKey_) {
    final String _sql = "SELECT * FROM global_page WHERE combinationKey = ?";
    final d2.s_2 _statement = d2.s_2.c(1, _sql);
    if (combinationKey_ == null) {
      _statement.q1(1);
    } else {
      _statement.Q(1, combinationKey_);
    }
    database.b();
    database.c();
    try {
      final Cursor _cursor = f2.c_2.a(database, _statement, false);
      try {
        final int _cursorIndexOfCombinationKey = f2.b_2.b(_cursor, "combinationKey");
        final int _cursorIndexOfPageKey = f2.b_2.b(_cursor, "pageKey");
        final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
        final int _cursorIndexOfPageIndex = f2.b_2.b(_cursor, "pageIndex");
        final int _cursorIndexOfBlackListCheck = f2.b_2.b(_cursor, "blackListCheck");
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
        // m() is reached only after a successful read. If the read fails, the transaction is ended
        // without being marked successful.
        database.m();
        return _result;
      } finally {
        _cursor.close();
        _statement.f();
      }
    } finally {
      database.i();
    }
  }

  @Override
  public ArrayList<SearchContentHolder> getContentsByDocumentKey(final String documentKey_) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? ORDER BY pageIndex ASC";
    final d2.s_2 _statement = d2.s_2.c(1, _sql);
    if (documentKey_ == null) {
      _statement.q1(1);
    } else {
      _statement.Q(1, documentKey_);
    }
    database.b();
    database.c();
    try {
      // The true argument is passed only to the content queries, which also read related tables.
      final Cursor _cursor = f2.c_2.a(database, _statement, true);
      try {
        final int _cursorIndexOfContentType = f2.b_2.b(_cursor, "contentType");
        final int _cursorIndexOfContent = f2.b_2.b(_cursor, "content");
        final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = f2.b_2.b(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = f2.b_2.b(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = f2.b_2.b(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = f2.b_2.b(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = f2.b_2.b(_cursor, "contentIndex");
        final int _cursorIndexOfUId = f2.b_2.b(_cursor, "uId");
        // The first pass collects the distinct documentKey and combinationKey values into maps,
        // each mapped to an empty list. Rows with a NULL key are skipped.
        final r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final r.b_2<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new r.b_2<String, ArrayList<GlobalSearchPageDaoData>>();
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
        // The cursor is rewound before the second pass. Without this, the second loop would start
        // after the last row and produce an empty result.
        _cursor.moveToPosition(-1);
        // Fills the lists collected above with matching rows from global_document and global_page.
        // Each key is queried once, not once per content row.
        attachDocumentsToKeys(_collectionDocument);
        attachPagesToKeys(_collectionPage);
        final ArrayList<SearchContentHolder> _result = new ArrayList<SearchContentHolder>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SearchContentHolder _item;
          final GlobalSearchContentDaoData _tmpContentItem;
          // A row in which every column is NULL gives a holder with null content. The row still
          // appears in the result.
          if (_cursor.isNull(_cursorIndexOfContentType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfDocumentKey) && _cursor.isNull(_cursorIndexOfPageKey) && _cursor.isNull(_cursorIndexOfCombinationKey) && _cursor.isNull(_cursorIndexOfDocumentType) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfContentIndex) && _cursor.isNull(_cursorIndexOfUId)) {
            _tmpContentItem = null;
          } else {
            final SearchResultType _tmpContentType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfContentType);
            // contentType is converted without a NULL check. The converter returns null for a NULL
            // value and throws for any name it does not know.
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
          // The related document and page lists are looked up for every row, but they are never
          // stored in the holder. Only the content item is attached.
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
        database.m();
        return _result;
      } finally {
        _cursor.close();
        _statement.f();
      }
    } finally {
      database.i();
    }
  }

  @Override
  public ArrayList<SearchContentHolder> getContentsByPage(
      final String combinationKey_, final SearchResultType contentType,
      final String content_) {
    final String _sql = "SELECT * FROM global_content WHERE combinationKey = ? AND contentType = ? AND content = ?";
    final d2.s_2 _statement = d2.s_2.c(3, _sql);
    if (combinationKey_ == null) {
      _statement.q1(1);
    } else {
      _statement.Q(1, combinationKey_);
    }
    if (contentType == null) {
      _statement.q1(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      _statement.Q(2, _tmp);
    }
    if (content_ == null) {
      _statement.q1(3);
    } else {
      _statement.Q(3, content_);
    }
    database.b();
    database.c();
    try {
      final Cursor _cursor = f2.c_2.a(database, _statement, true);
      try {
        final int _cursorIndexOfContentType = f2.b_2.b(_cursor, "contentType");
        final int _cursorIndexOfContent = f2.b_2.b(_cursor, "content");
        final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = f2.b_2.b(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = f2.b_2.b(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = f2.b_2.b(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = f2.b_2.b(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = f2.b_2.b(_cursor, "contentIndex");
        final int _cursorIndexOfUId = f2.b_2.b(_cursor, "uId");
        final r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final r.b_2<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new r.b_2<String, ArrayList<GlobalSearchPageDaoData>>();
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
        database.m();
        return _result;
      } finally {
        _cursor.close();
        _statement.f();
      }
    } finally {
      database.i();
    }
  }

  @Override
  public ArrayList<SearchContentHolder> getContentsByType(final String documentKey,
      final SearchResultType contentType) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? AND contentType = ?";
    final d2.s_2 _statement = d2.s_2.c(2, _sql);
    if (documentKey == null) {
      _statement.q1(1);
    } else {
      _statement.Q(1, documentKey);
    }
    if (contentType == null) {
      _statement.q1(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      _statement.Q(2, _tmp);
    }
    database.b();
    database.c();
    try {
      final Cursor _cursor = f2.c_2.a(database, _statement, true);
      try {
        final int _cursorIndexOfContentType = f2.b_2.b(_cursor, "contentType");
        final int _cursorIndexOfContent = f2.b_2.b(_cursor, "content");
        final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = f2.b_2.b(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = f2.b_2.b(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = f2.b_2.b(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = f2.b_2.b(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = f2.b_2.b(_cursor, "contentIndex");
        final int _cursorIndexOfUId = f2.b_2.b(_cursor, "uId");
        final r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final r.b_2<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new r.b_2<String, ArrayList<GlobalSearchPageDaoData>>();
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
        database.m();
        return _result;
      } finally {
        _cursor.close();
        _statement.f();
      }
    } finally {
      database.i();
    }
  }

  @Override
  public ArrayList<SearchContentHolder> getContentsByTypeAndDocumentType(final String documentKey_,
      final SearchResultType contentType, final int documentType_) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? AND contentType = ? AND documentType = ?";
    final d2.s_2 _statement = d2.s_2.c(3, _sql);
    if (documentKey_ == null) {
      _statement.q1(1);
    } else {
      _statement.Q(1, documentKey_);
    }
    if (contentType == null) {
      _statement.q1(2);
    } else {
      final String _tmp = contentTypeToString(contentType);
      _statement.Q(2, _tmp);
    }
    // A0 binds an integer value. documentType is a primitive, so it is never NULL.
    _statement.A0(3, documentType_);
    database.b();
    database.c();
    try {
      final Cursor _cursor = f2.c_2.a(database, _statement, true);
      try {
        final int _cursorIndexOfContentType = f2.b_2.b(_cursor, "contentType");
        final int _cursorIndexOfContent = f2.b_2.b(_cursor, "content");
        final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = f2.b_2.b(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = f2.b_2.b(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = f2.b_2.b(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = f2.b_2.b(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = f2.b_2.b(_cursor, "contentIndex");
        final int _cursorIndexOfUId = f2.b_2.b(_cursor, "uId");
        final r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final r.b_2<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new r.b_2<String, ArrayList<GlobalSearchPageDaoData>>();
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
        database.m();
        return _result;
      } finally {
        _cursor.close();
        _statement.f();
      }
    } finally {
      database.i();
    }
  }

  @Override
  public ArrayList<SearchContentHolder> getContentsByDocumentType(final int documentType_,
      final String documentKey_) {
    final String _sql = "SELECT * FROM global_content WHERE documentKey = ? AND documentType = ?";
    final d2.s_2 _statement = d2.s_2.c(2, _sql);
    if (documentKey_ == null) {
      _statement.q1(1);
    } else {
      _statement.Q(1, documentKey_);
    }
    _statement.A0(2, documentType_);
    database.b();
    database.c();
    try {
      final Cursor _cursor = f2.c_2.a(database, _statement, true);
      try {
        final int _cursorIndexOfContentType = f2.b_2.b(_cursor, "contentType");
        final int _cursorIndexOfContent = f2.b_2.b(_cursor, "content");
        final int _cursorIndexOfDocumentKey = f2.b_2.b(_cursor, "documentKey");
        final int _cursorIndexOfPageKey = f2.b_2.b(_cursor, "pageKey");
        final int _cursorIndexOfCombinationKey = f2.b_2.b(_cursor, "combinationKey");
        final int _cursorIndexOfDocumentType = f2.b_2.b(_cursor, "documentType");
        final int _cursorIndexOfPageIndex = f2.b_2.b(_cursor, "pageIndex");
        final int _cursorIndexOfContentIndex = f2.b_2.b(_cursor, "contentIndex");
        final int _cursorIndexOfUId = f2.b_2.b(_cursor, "uId");
        final r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>> _collectionDocument = new r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>>();
        final r.b_2<String, ArrayList<GlobalSearchPageDaoData>> _collectionPage = new r.b_2<String, ArrayList<GlobalSearchPageDaoData>>();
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
        database.m();
        return _result;
      } finally {
        _cursor.close();
        _statement.f();
      }
    } finally {
      database.i();
    }
  }

  /**
   * Adds the matching global_document rows to each key's list in the map. The map must already
   * hold every key, each with an empty list, before this is called.
   */
  public final void attachDocumentsToKeys(
      final r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>> _map) {
    final Set<String> _keySet = _map.keySet();
    if (_keySet.isEmpty()) {
      return;
    }
    // Large key sets are queried recursively in batches of 999 keys
    if (_map.c > 999) {
      ArrayMapBatch:
      {
      }
      final int _size = _map.c;
      r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>> _tmpInnerMap = new r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>>(999);
      int _tmpIndex = 0;
      int _tmpIndex_1 = 0;
      while (_tmpIndex < _size) {
        _tmpInnerMap.put(_map.l(_tmpIndex), _map.q(_tmpIndex));
        _tmpIndex++;
        _tmpIndex_1++;
        // When a chunk reaches 999 entries it is flushed and a fresh one is started. Keys left
        // over at the end go in the final call after the loop.
        if (_tmpIndex_1 == 999) {
          attachDocumentsToKeys(_tmpInnerMap);
          _tmpInnerMap = new r.b_2<String, ArrayList<GlobalSearchDocumentDaoData>>(999);
          _tmpIndex_1 = 0;
        }
      }
      if(_tmpIndex_1 > 0) {
        attachDocumentsToKeys(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = j_2.l("SELECT `fileName`,`documentKey`,`documentType`,`lastPageIndex`,`date`,`completeSync` FROM `global_document` WHERE `documentKey` IN (");
    final int _inputSize = _keySet.size();
    // Appends one placeholder per key inside IN (...), so the number of placeholders matches
    // _argCount.
    b1_2.e(_inputSize, _stringBuilder);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final d2.s_2 _stmt = d2.s_2.c(_argCount, _sql);
    int _argIndex = 1;
    for (String _item : _keySet) {
      if (_item == null) {
        _stmt.q1(_argIndex);
      } else {
        _stmt.Q(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = f2.c_2.a(database, _stmt, false);
    try {
      final int _itemKeyIndex = f2.b_2.a(_cursor, "documentKey");
      // If the result has no documentKey column, the lists are left empty. The cursor is still
      // closed by the finally block.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These fixed indexes follow the column order named in the SELECT above. Reordering that
      // column list would break them.
      final int _cursorIndexOfFileName = 0;
      final int _cursorIndexOfDocumentKey = 1;
      final int _cursorIndexOfDocumentType = 2;
      final int _cursorIndexOfLastPageIndex = 3;
      final int _cursorIndexOfDate = 4;
      final int _cursorIndexOfCompleteSync = 5;
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          final ArrayList<GlobalSearchDocumentDaoData> _tmpRelation = _map.getOrDefault(_tmpKey, null);
          // Only rows whose key is in this map are added. Several rows with the same key are all
          // added to that key's list.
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
   * The same batching and filling as attachDocumentsToKeys, applied to global_page and keyed by
   * combinationKey.
   */
  public final void attachPagesToKeys(
      final r.b_2<String, ArrayList<GlobalSearchPageDaoData>> _map) {
    final Set<String> _keySet = _map.keySet();
    if (_keySet.isEmpty()) {
      return;
    }
    // Large key sets are queried recursively in batches of 999 keys
    if (_map.c > 999) {
      final int _size = _map.c;
      r.b_2<String, ArrayList<GlobalSearchPageDaoData>> _tmpInnerMap = new r.b_2<String, ArrayList<GlobalSearchPageDaoData>>(999);
      int _tmpIndex = 0;
      int _tmpIndex_1 = 0;
      while (_tmpIndex < _size) {
        _tmpInnerMap.put(_map.l(_tmpIndex), _map.q(_tmpIndex));
        _tmpIndex++;
        _tmpIndex_1++;
        if (_tmpIndex_1 == 999) {
          attachPagesToKeys(_tmpInnerMap);
          _tmpInnerMap = new r.b_2<String, ArrayList<GlobalSearchPageDaoData>>(999);
          _tmpIndex_1 = 0;
        }
      }
      if(_tmpIndex_1 > 0) {
        attachPagesToKeys(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = j_2.l("SELECT `combinationKey`,`pageKey`,`documentKey`,`pageIndex`,`blackListCheck` FROM `global_page` WHERE `combinationKey` IN (");
    final int _inputSize = _keySet.size();
    b1_2.e(_inputSize, _stringBuilder);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final d2.s_2 _stmt = d2.s_2.c(_argCount, _sql);
    int _argIndex = 1;
    for (String _item : _keySet) {
      if (_item == null) {
        _stmt.q1(_argIndex);
      } else {
        _stmt.Q(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = f2.c_2.a(database, _stmt, false);
    try {
      final int _itemKeyIndex = f2.b_2.a(_cursor, "combinationKey");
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
   * Maps a SaveMode to the text stored in blackListCheck. The stored name must match the constant
   * exactly, because stringToSaveType reads it back by exact comparison. The dao parameter is not
   * used. Null returns null.
   */
  public static String saveTypeToString(final GlobalSearchDaoImpl dao, final SaveMode _value) {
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
      default: {
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
      }
    }
  }

  /**
   * Inverse of saveTypeToString. Null returns null, and any text that is not one of the six names
   * throws IllegalArgumentException.
   */
  public static SaveMode stringToSaveType(final String _value) {
    if (_value == null) {
      return null;
    }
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
   * Maps a SearchResultType to the text stored in contentType. Queries that filter by type compare
   * against this same text.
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
   * Inverse of contentTypeToString. Matching is case-sensitive, and any unknown text throws.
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
