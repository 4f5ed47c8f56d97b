package globalsearch;

public final class ContentDeleteStatement extends d2.u_2 {
  protected ContentDeleteStatement(final d2.q_2 database) {
    super(database);
  }

  @Override
  public String b() {
    // combinationKey uses LIKE, so % and _ in the bound key act as wildcards. contentType must
    // match exactly.
    final String query = "DELETE FROM global_content WHERE combinationKey LIKE ? AND contentType = ?";
    return query;
  }
}
