package app.track;

public class NamedDistance implements Comparable {
	public String name="";
	public double distance=0;
	public int rank;

	public NamedDistance(String name, double distance, int rank) {
		this.name = name;
		this.distance=distance;
		this.rank=rank;
	}
	@Override
	public int compareTo(Object o) {
		NamedDistance nd1 = this;
		NamedDistance nd2 = (NamedDistance)o;
		// Entries with rank 0 come first and are ordered by name. Otherwise they are ordered by
		// ascending distance, with ties broken by name.
		if (nd1.rank==0 && nd2.rank==0) {
			if (nd1.name.equals(nd2.name)) return 0; else return name.compareTo(nd2.name);
		} else if (nd1.rank==0) {
			return -1;
		} else if (nd2.rank==0) {
			return 1;
		} else {
			if (nd2.distance<nd1.distance) return 1; else if (nd2.distance>nd1.distance) return -1; else return name.compareTo(nd2.name);
		}
	}
}
