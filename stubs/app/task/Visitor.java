package app.task;

/** Stand-in for the map engine's visitor: it receives each object that a Source decodes from a tile's segment. */
public interface Visitor {
    /**
     * @param segment the segment the object stands in (its type: 0x10 points, 0x20 indexed points,
     *        0x40 lines, 0x80 areas)
     * @param type the object type; for points the subtype is in the low byte
     * @param labelOffset offset of the object's label in the label section
     * @param x the object's (first) x in map units
     * @param y the object's (first) y in map units
     */
    void visit(Source.Segment segment, int type, int labelOffset, int x, int y);
}
