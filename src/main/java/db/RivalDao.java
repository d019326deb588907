/*
 * Contract for storing, changing, removing and fetching Rival records by string key, plus
 * connection handling.
 */
package db;

import entity.Rival;

public interface RivalDao {
	public boolean insertRival(Rival rival);
	public boolean updateRival(Rival rival);
	public boolean deleteRival(Rival rival);
	public boolean insertOrUpdate(Rival rival);
	public Rival getRival(String key);
	public boolean connect();
	public void releasePreparedStatementLocks();
}
