package globalsearch;

public final class DeleteDocumentByKeyStatement extends d2.u_2 {
  protected DeleteDocumentByKeyStatement(final d2.q_2 database) {
    super(database);
  }

  @Override
  public String b() {
    // LIKE lets wildcard characters in the key match several documents.
    final String query = "DELETE FROM global_document WHERE documentKey LIKE ?";
    return query;
  }
}
