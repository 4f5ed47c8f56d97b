package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;

public final class GlobalContentInsertAdapter extends d2.h_2 {
  public final GlobalSearchDaoImpl daoImpl;

  public GlobalContentInsertAdapter(GlobalSearchDaoImpl daoImpl_, final d2.q_2 database) {
    super(database);
    this.daoImpl = daoImpl_;
  }

  @Override
  public String b() {
    // nullif(?, 0) turns a uId of 0 into NULL. This lets the database generate the id for new rows
    // instead of storing 0.
    return "INSERT OR REPLACE INTO `global_content` (`contentType`,`content`,`documentKey`,`pageKey`,`combinationKey`,`documentType`,`pageIndex`,`contentIndex`,`uId`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
  }

  @Override
  public void d(final i2.e_2 statement, final Object o) {
    final GlobalSearchContentDaoData entity = (GlobalSearchContentDaoData) o;
    // The content type is stored as its name so that the typed queries can match it. A null type
    // is stored as NULL.
    if (entity.getContentType() == null) {
      statement.q1(1);
    } else {
      final String _tmp = GlobalSearchDaoImpl.contentTypeToString(entity.getContentType());
      statement.Q(1, _tmp);
    }
    if (entity.getContent() == null) {
      statement.q1(2);
    } else {
      statement.Q(2, entity.getContent());
    }
    if (entity.getDocumentKey() == null) {
      statement.q1(3);
    } else {
      statement.Q(3, entity.getDocumentKey());
    }
    if (entity.getPageKey() == null) {
      statement.q1(4);
    } else {
      statement.Q(4, entity.getPageKey());
    }
    if (entity.getCombinationKey() == null) {
      statement.q1(5);
    } else {
      statement.Q(5, entity.getCombinationKey());
    }
    statement.A0(6, entity.getDocumentType());
    statement.A0(7, entity.getPageIndex());
    statement.A0(8, entity.getContentIndex());
    // uId is bound as-is; the SQL handles the 0 case.
    statement.A0(9, entity.getUId());
  }
}
