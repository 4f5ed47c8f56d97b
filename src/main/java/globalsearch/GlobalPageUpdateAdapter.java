package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData;

public final class GlobalPageUpdateAdapter extends d2.h_2 {
  public final GlobalSearchDaoImpl daoImpl;

  public GlobalPageUpdateAdapter(GlobalSearchDaoImpl daoImpl_, final d2.q_2 database) {
    super(database);
    this.daoImpl = daoImpl_;
  }

  @Override
  public String b() {
    // Parameter 6 in the WHERE clause repeats the combinationKey, so this updates the row with the
    // entity's own key.
    return "UPDATE OR REPLACE `global_page` SET `combinationKey` = ?,`pageKey` = ?,`documentKey` = ?,`pageIndex` = ?,`blackListCheck` = ? WHERE `combinationKey` = ?";
  }

  @Override
  public void d(final i2.e_2 statement, final Object o) {
    final GlobalSearchPageDaoData entity = (GlobalSearchPageDaoData) o;
    if (entity.getCombinationKey() == null) {
      statement.q1(1);
    } else {
      statement.Q(1, entity.getCombinationKey());
    }
    if (entity.getPageKey() == null) {
      statement.q1(2);
    } else {
      statement.Q(2, entity.getPageKey());
    }
    if (entity.getDocumentKey() == null) {
      statement.q1(3);
    } else {
      statement.Q(3, entity.getDocumentKey());
    }
    statement.A0(4, entity.getPageIndex());
    if (entity.getBlackListCheck() == null) {
      statement.q1(5);
    } else {
      final String _tmp = GlobalSearchDaoImpl.saveTypeToString(daoImpl, entity.getBlackListCheck());
      statement.Q(5, _tmp);
    }
    // The WHERE key is bound from the entity. A null key binds NULL, which matches no row, so
    // nothing is updated.
    if (entity.getCombinationKey() == null) {
      statement.q1(6);
    } else {
      statement.Q(6, entity.getCombinationKey());
    }
  }
}
