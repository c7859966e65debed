package osm;

import java.util.Collection;

/**
 * Category of a Poi. Acts as a node in a tree of categories.
 */
public interface PoiCategory {
	
	/***
	 * Links this category below the given parent.
	 */
	public void setParent(PoiCategory parent);
	
	/***
	 * @return the direct child categories
	 */
	public Collection<PoiCategory> getChildren();
	
	/***
	 * 
	 * @return the category ID
	 */
	public int getId();

	/***
	 * @return all descendants of this category
	 */
	public Collection<PoiCategory> getDescendants();
	
}
