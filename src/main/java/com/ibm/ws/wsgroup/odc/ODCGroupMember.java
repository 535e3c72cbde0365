package com.ibm.ws.wsgroup.odc;

import java.io.Serializable;

/**
 * A member of an ODC group as a contributor to the tree: its group member name, as
 * "cell\node\server", and the generation of the last change of its own that the holder has
 * applied (or, for this process's own entry, the last generation it sent). The entries travel in
 * tree responses, so a member that joins learns who has contributed up to which generation.
 */
public class ODCGroupMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String groupName;
    /**
     * Only the generation changes, guarded by this object's lock. name and groupName are final and
     * read without it.
     */
    private long generationNumber;

    public ODCGroupMember(String name, long generationNumber, String groupName) {
        this.name = name;
        this.generationNumber = generationNumber;
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public synchronized long getGenerationNumber() {
        return generationNumber;
    }

    public synchronized void setGenerationNumber(long generationNumber) {
        this.generationNumber = generationNumber;
    }

    /** Moves to the next generation and returns it, so the first one sent from 0 is 1. */
    public synchronized long incrementGenerationNumber() {
        // Example: 0 becomes 1, and 1 is returned.
        return ++generationNumber;
    }

    /**
     * The path of the member's server node in the tree, ending with "/": member "c1\n1\s1" gives
     * "/cell/c1/node/n1/server/s1/". The closing "/" keeps "s1" from matching the paths of "s10".
     */
    public String getMemberPath() {
        // The regex needs the backslash escaped twice to match one. The name must have at least
        // three parts, or indexing throws ArrayIndexOutOfBoundsException; parts after the third
        // are ignored.
        String[] names = name.split("\\\\");
        return "/cell/" + names[0] + "/node/" + names[1] + "/server/" + names[2] + "/";
    }

    public String toString() {
        // Goes through the getter so that the generation is read under the lock.
        return name + "[" + groupName + ", generation=" + getGenerationNumber() + "]";
    }
}
