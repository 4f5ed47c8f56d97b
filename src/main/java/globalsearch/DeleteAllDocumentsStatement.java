package globalsearch;

public final class DeleteAllDocumentsStatement extends d2.u_2 {
  protected DeleteAllDocumentsStatement(final d2.q_2 database) {
    super(database);
  }

  @Override
  public String b() {
    // Clears every row in global_document, with no filter.
    final String query = "DELETE FROM global_document";
    return query;
  }
}
