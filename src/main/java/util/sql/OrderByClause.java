package util.sql;

/**
 * The page of a listing: how many rows a page holds and which page, counted from 1.
 */
public class OrderByClause {

	/** The page number of a listing. */
	public static class PagerQuery {

		private final int numList;

		PagerQuery(int numList) {
			this.numList = numList;
		}

		public int getNumList() {
			return numList;
		}
	}

	private final int rowsPerPage;

	private final PagerQuery pagerQuery;

	public OrderByClause(int rowsPerPage, int page) {
		this.rowsPerPage = rowsPerPage;
		this.pagerQuery = new PagerQuery(page);
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public PagerQuery getPagerQuery() {
		return pagerQuery;
	}
}
