/*
 * Represents a node in a tree of point-of-interest categories, holding a name, an integer id, a
 * link up to its parent and a list of its children. setParent is the only method here that builds
 * the tree, and it links both directions at once. getDescendants walks downward through the
 * children lists. buildPoiQuery relies on getDescendants to expand a category into the ids of its
 * whole subtree.
 */
package osm;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

public class DoubleLinkedPoiCategory implements PoiCategory {


	public final String name;
	/***
	 * upward pointer
	 */
	public PoiCategory parent = null;
	/***
	 * downward pointer(s)
	 */
	public final Vector<PoiCategory> children;

	public int id;

	@Override
	public void setParent(PoiCategory parent) {
		// The cast requires the parent to be a DoubleLinkedPoiCategory, or it throws
		// ClassCastException. Each call appends this node to the new parent's children and leaves
		// any earlier parent's list as it was.
		this.parent = parent;
		((DoubleLinkedPoiCategory)parent).children.add(this);
	}
	
	/***
	 * The parent argument is not stored; the link is made by setParent.
	 */
	public DoubleLinkedPoiCategory(String name, PoiCategory parent, int id) {
		this.name = name;
		this.parent = null;
		this.id = id;
		children = new Vector<PoiCategory>();
	}
	
	@Override
	public Collection<PoiCategory> getChildren() {
		return this.children;
	}
	
	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public Collection<PoiCategory> getDescendants() {
		// Depth-first walk with an explicit stack, collecting each node reached below this one.
		// For A with child B and B with child C, the result is {B, C}, without A. The returned set
		// is new and mutable, and buildPoiQuery adds to it.
		Collection<PoiCategory> hashSet = new HashSet<PoiCategory>();
		Stack<PoiCategory> stack = new Stack<PoiCategory>();
		stack.push(this);
		while (!stack.isEmpty()) {
			Collection<PoiCategory> collection = stack.pop().getChildren();
			for (PoiCategory category : collection) {
				hashSet.add(category);
				stack.push(category);
			}
		}
		return hashSet;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DoubleLinked POICategory: (\'");
		sb.append(this.name);
		sb.append("\',");
		sb.append(this.id);
		sb.append(") @ ");
		sb.append(Integer.toHexString(hashCode()));
		return sb.toString();
	}

}
