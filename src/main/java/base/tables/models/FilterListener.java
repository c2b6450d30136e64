/*
 * Single-method callback that receives a filter object typed only as Object.
 */
package base.tables.models;

public interface FilterListener {

	void filterApplied(Object filter);
}
