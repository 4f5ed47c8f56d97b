package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData;

public final class GlobalPageInsertAdapter extends d2.h_2 {
  public final GlobalSearchDaoImpl daoImpl;

  public GlobalPageInsertAdapter(GlobalSearchDaoImpl daoImpl_, final d2.q_2 database) {
    super(database);
    this.daoImpl = daoImpl_;
  }

  @Override
  public String b() {
    // Replaces any page that conflicts on its key. The five placeholders are bound in d() in the
    // column order given here.
    return "INSERT OR REPLACE INTO `global_page` (`combinationKey`,`pageKey`,`documentKey`,`pageIndex`,`blackListCheck`) VALUES (?,?,?,?,?)";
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
    // A null SaveMode is stored as NULL. Any other value is stored as its constant name.
    if (entity.getBlackListCheck() == null) {
      statement.q1(5);
    } else {
      final String _tmp = GlobalSearchDaoImpl.saveTypeToString(daoImpl, entity.getBlackListCheck());
      statement.Q(5, _tmp);
    }
  }
}
