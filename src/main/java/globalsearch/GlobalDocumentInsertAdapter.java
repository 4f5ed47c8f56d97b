package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData;

public final class GlobalDocumentInsertAdapter extends d2.h_2 {
  public GlobalDocumentInsertAdapter(final d2.q_2 database) {
    super(database);
  }

  @Override
  public String b() {
    // A row that conflicts with an existing one replaces it. The six placeholders are bound in d()
    // in this column order.
    return "INSERT OR REPLACE INTO `global_document` (`fileName`,`documentKey`,`documentType`,`lastPageIndex`,`date`,`completeSync`) VALUES (?,?,?,?,?,?)";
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
    // g1 takes the value first and the index second, the reverse of Q and A0.
    statement.g1(entity.getDate(), 5);
    final int _tmp;
    // The boolean is stored as 1 or 0, which the reads turn back into a boolean with != 0.
    _tmp = entity.isCompleteSync() ? 1 : 0;
    statement.A0(6, _tmp);
  }
}
