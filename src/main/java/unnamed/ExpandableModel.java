package unnamed;

/**
 * What an expandable row keeps of the row it wraps: its key, and the state flags the row carries
 * when it is wrapped again. Getter methods (not Kotlin properties), so that rows can override
 * getFlags and setFlags as functions.
 */
public interface ExpandableModel {

    /**
     * The row's identity; ItemOptions returns its stable id here.
     */
    long getKey();

    int getFlags();

    void setFlags(int flags);
}
