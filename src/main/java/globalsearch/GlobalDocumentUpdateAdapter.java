package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData;

public final class GlobalDocumentUpdateAdapter extends d2.h_2 {
  public GlobalDocumentUpdateAdapter(final d2.q_2 database) {
    super(database);
  }

  @Override
  public String b() {
    // Parameter 7 is the WHERE key and is bound from the same documentKey as parameter 2. This
    // means the key itself cannot be changed through this update.
    return "UPDATE OR REPLACE `global_document` SET `fileName` = ?,`documentKey` = ?,`documentType` = ?,`lastPageIndex` = ?,`date` = ?,`completeSync` = ? WHERE `documentKey` = ?";
  }

  @Override
  public void d(final i2.e_2 statement, final Object o) {
    final GlobalSearchDocumentDaoData entity = (GlobalSearchDocumentDaoData) o;
    if (entity.getFileName() == null) {
      statement.q1(1);
    } else {
      statement.Q(1, entity.getFileName());
    }
    if (entity.getDocumentKey() == null) {
      statement.q1(2);
    } else {
      statement.Q(2, entity.getDocumentKey());
    }
    statement.A0(3, entity.getDocumentType());
    statement.A0(4, entity.getLastPageIndex());
    statement.g1(entity.getDate(), 5);
    final int _tmp;
    _tmp = entity.isCompleteSync() ? 1 : 0;
    statement.A0(6, _tmp);
    // Rebinds the same documentKey as parameter 2 so that the WHERE clause selects the row being
    // written.
    if (entity.getDocumentKey() == null) {
      statement.q1(7);
    } else {
      statement.Q(7, entity.getDocumentKey());
    }
  }
}
